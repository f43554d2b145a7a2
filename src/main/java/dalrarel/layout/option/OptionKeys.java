package dalrarel.layout.option;

/**
 * Keys of option item attributes.
 */
public interface OptionKeys {
    /** The type or step of the values an editor offers for the item. */
    String VALUE_TYPE = "VALUE_TYPE";
}
