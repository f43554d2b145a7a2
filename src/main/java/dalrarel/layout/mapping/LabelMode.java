/*
 * A private constructor leaves DEFAULT the only instance, comparable by identity.
 */
package dalrarel.layout.mapping;

/**
 * How a label is placed; the only mode is to place it by its model.
 */
public final class LabelMode {
    public static final LabelMode DEFAULT = new LabelMode();

    private LabelMode() {
    }
}
