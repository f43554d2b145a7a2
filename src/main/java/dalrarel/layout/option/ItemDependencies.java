/*
 * Writes the enabling item and value into the target's package-private fields, which
 * OptionItem.isEnabled reads.
 */
package dalrarel.layout.option;

/**
 * Dependencies among the items of an option handler; each item keeps the one it depends on.
 */
public class ItemDependencies {
    public ItemDependencies(OptionHandler handler) {
    }

    /** Enables the target only while the source holds the value. */
    public void addDependency(OptionItem source, Object value, OptionItem target) {
        // A target holds one such pair, so a later call for the same target replaces the earlier
        // one.
        target.enabler = source;
        target.enablingValue = value;
    }
}
