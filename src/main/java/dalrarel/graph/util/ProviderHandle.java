/*
 * Puts a writable map in place of the data provider a graph keeps under a key, for as long as a
 * computation needs its own values there. The constructor captures the provider already registered
 * and registers the map at once. Reads fall back to the captured provider for holders that have no
 * entry in the map. dispose registers the captured provider again, or removes the key if there was
 * none.
 */
package dalrarel.graph.util;

import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.NodeIdIndex;

/**
 * A writable map laid over the data provider a graph holds for a key: it is registered under the
 * key until {@link #dispose()}, reads what was set in it and else what the old provider gives,
 * and disposing puts the old provider back (or none).
 */
public class ProviderHandle {
    private final Graph graph;
    private final Object key;
    /**
     * Captured once, in the constructor. Two handles on the same key must be disposed in the
     * reverse order of creation, or the provider left registered is the map of a handle already
     * disposed.
     */
    private final DataProvider old;
    private final HashedDataMap map = new HashedDataMap() {
        public Object get(Object key) {
            // A holder with an entry in this map reads that entry. Any other holder reads from the
            // old provider, or from this map when there is no old provider.
            return containsKey(key) || old == null ? super.get(key) : old.get(key);
        }
    };

    private ProviderHandle(Graph graph, Object key) {
        this.graph = graph;
        this.key = key;
        this.old = graph.getDataProvider(key);
        // Registration happens here, so the graph answers from the map as soon as the handle
        // exists.
        graph.addDataProvider(key, map);
    }

    public static ProviderHandle createNodeHandle(Graph graph, Object key) {
        return new ProviderHandle(graph, key);
    }

    public static ProviderHandle createEdgeHandle(Graph graph, Object key) {
        return new ProviderHandle(graph, key);
    }

    public DataMap getMap() {
        return map;
    }

    public NodeIdIndex getProvider() {
        return map;
    }

    public Object get(Object dataHolder) {
        return map.get(dataHolder);
    }

    public void dispose() {
        if (old != null) {
            graph.addDataProvider(key, old);
        } else {
            graph.removeDataProvider(key);
        }
    }
}
