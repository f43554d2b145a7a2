/*
 * Collects items and string-keyed properties. Items keep the order they were added in and may
 * repeat; a property set twice keeps its last value.
 */
package dalrarel.layout.option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items an editor shows together, with properties such as the group's title.
 */
public class OptionGroup {
    private final Map properties = new HashMap();
    private final List items = new ArrayList();

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public OptionItem addItem(OptionItem item) {
        items.add(item);
        return item;
    }
}
