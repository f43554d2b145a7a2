/*
 * Adds only SIDE_KEY, the same key object as PortConstraints.KEY, so both names reach one
 * provider.
 */
package dalrarel.layout.mapping;

/**
 * The ports of a node: the same as {@link PortConstraints}.
 */
public class PortSpec extends PortConstraints {
    public static final Object SIDE_KEY = KEY;
}
