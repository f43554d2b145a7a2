/*
 * Reads the primary provider first and asks the fallback only when that gives null; with a null
 * fallback, the primary's value is returned as it is.
 */
package dalrarel.graph.util;

import dalrarel.graph.base.DataProvider;

/**
 * Gives the value the map holds for a key, or, where it holds none, the fallback's value.
 */
public class MappedDataProvider extends ObjectDataProvider {
    private final DataProvider map;
    private final DataProvider fallback;

    public MappedDataProvider(DataProvider map, DataProvider fallback) {
        this.map = map;
        this.fallback = fallback;
    }

    public Object get(Object key) {
        final Object value = map.get(key);
        // For example, if the map gives null for k and the fallback gives 5, get returns 5.
        return value != null || fallback == null ? value : fallback.get(key);
    }
}
