/*
 * Keeps option items in a name-keyed map and gives typed access to their values. The create
 * methods build an OptionItem and register it through add; the getters look the item up by name
 * and cast its value. A handler built from another shares the same map, so items created, set or
 * bound through either are seen by both. bindEnabled links two registered items through
 * ItemDependencies.
 */
package dalrarel.layout.option;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered set of named, typed option values with their choices, defaults and bounds, and the
 * resources that describe them.
 */
public class OptionHandler {
    private final String name;
    /** The items by name, in the order they were made; handlers over the same options share it. */
    private final Map items;
    private ResourceLoader resourceLoader;

    public OptionHandler(String name) {
        this(name, new LinkedHashMap());
    }

    /** A handler over the items of the given one, so that it can bind them. */
    public OptionHandler(OptionHandler options) {
        this(options.name, options.items);
    }

    /**
     * The map is used as given, not copied; Options passes a property map here, so its items live
     * in that map.
     */
    protected OptionHandler(String name, Map items) {
        this.name = name;
        this.items = items;
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    protected OptionItem add(OptionItem item) {
        // A name already present is replaced in the map; a LinkedHashMap keeps the position where
        // that name was first inserted.
        items.put(item.getName(), item);
        return item;
    }

    /** An item whose value is one of the choices, at first the one at the index. */
    public OptionItem createChoice(String name, Object[] choices, int index) {
        // The initial value is choices[index]; an index outside the array throws
        // ArrayIndexOutOfBoundsException before anything is added.
        return add(new OptionItem(name, choices[index], choices, null, null));
    }

    public OptionItem createDouble(String name, double value) {
        return add(new OptionItem(name, Double.valueOf(value), null, null, null));
    }

    public OptionItem createBoolean(String name, boolean value) {
        return add(new OptionItem(name, Boolean.valueOf(value), null, null, null));
    }

    /** Gives the named item a new value; see {@link OptionItem} for the values it refuses. */
    public void set(String name, Object value) {
        item(name).setValue(value);
    }

    /**
     * For an unknown name the map returns null, so the call throws NullPointerException.
     */
    protected Object get(String name) {
        return item(name).getValue();
    }

    public Object getChoice(String name) {
        return get(name);
    }

    public double getDouble(String name) {
        // Any Number is accepted, so an item made by addInt also reads here, e.g. 3 becomes 3.0; a
        // value that is not a Number throws ClassCastException.
        return ((Number) get(name)).doubleValue();
    }

    public boolean getBoolean(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** Enables the target item only while the source item holds the value. */
    public void bindEnabled(String source, Object value, String target) {
        new ItemDependencies(this).addDependency(item(source), value, item(target));
    }

    private OptionItem item(String name) {
        return (OptionItem) items.get(name);
    }
}
