/*
 * Declares reading and replacing a value, the part of a list cell that a caller may change.
 */
package dalrarel.graph.base;

/**
 * An entry of a list whose value can be read and replaced: a {@link ListCell}.
 */
public interface ListEntry {
    Object getValue();

    void setValue(Object value);
}
