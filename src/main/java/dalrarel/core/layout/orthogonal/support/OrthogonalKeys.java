/*
 * A constants holder that cannot be instantiated; the key is a string spelled after its class and
 * field name.
 */
package dalrarel.core.layout.orthogonal.support;

/**
 * Data provider keys of the orthogonal layout.
 */
public final class OrthogonalKeys {
    /** Key of the provider that marks nodes: any value but null marks one. */
    public static final Object NODE_MARK_KEY = "dalrarel.core.layout.orthogonal.support.OrthogonalKeys.NODE_MARK_KEY";

    private OrthogonalKeys() {
    }
}
