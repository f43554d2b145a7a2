/*
 * An OptionHandler without a name, whose items are stored in the given property map. Its shorter
 * method names forward to the handler's create and get methods; addInt alone gives an item bounds.
 */
package dalrarel.layout.option;

import dalrarel.graph.util.PropertyMap;

/**
 * Options kept in a property map, such as a task's properties: the items by name, in order.
 */
public class Options extends OptionHandler {
    public Options(PropertyMap properties) {
        super(null, properties);
    }

    public OptionItem addEnum(String name, String[] choices, int index) {
        return createChoice(name, choices, index);
    }

    public OptionItem addBool(String name, boolean value) {
        return createBoolean(name, value);
    }

    /** An integer item that takes values from min to max. */
    public OptionItem addInt(String name, int value, int min, int max) {
        return add(new OptionItem(name, Integer.valueOf(value), null, Integer.valueOf(min), Integer.valueOf(max)));
    }

    public String getString(String name) {
        return (String) get(name);
    }

    public boolean getBool(String name) {
        return getBoolean(name);
    }

    public int getInt(String name) {
        // intValue truncates, so a double 2.7 stored under the name reads as 2.
        return ((Number) get(name)).intValue();
    }
}
