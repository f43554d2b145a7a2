/*
 * Declares the stepping, positioning and size operations of every cursor in the package, with
 * valid as an alias of ok.
 */
package dalrarel.graph.base;

/**
 * A bidirectional cursor over a sequence of elements.
 */
public interface Cursor {
    /** Whether the cursor stands on an element. */
    boolean ok();

    /** Same as {@link #ok()}. */
    default boolean valid() {
        return ok();
    }

    Object current();

    void next();

    void prev();

    void toFirst();

    void toLast();

    /** The number of elements in the sequence. */
    int size();
}
