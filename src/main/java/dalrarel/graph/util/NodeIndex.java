/*
 * Overlays the graph's provider under one key. create records the provider already registered and
 * registers the new index in its place. get answers from the index's own node map first and falls
 * back to the recorded provider. dispose registers the recorded provider again, or removes the key
 * if there was none, and until then every read under the key goes through the overlay.
 */
package dalrarel.graph.util;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.NodeMap;

/**
 * Stands in for the graph's provider under a key: it answers what the provider gave, unless a
 * value was set for the node in its map. dispose puts the provider back.
 */
public class NodeIndex extends ObjectDataProvider {
    private final Graph graph;
    private final Object key;
    private final DataProvider previous;
    private final NodeMap map = DataProviderFactory.createNodeMap();

    private NodeIndex(Graph graph, Object key) {
        this.graph = graph;
        this.key = key;
        this.previous = graph.getDataProvider(key);
    }

    /** Registers a new index under the key. */
    public static NodeIndex create(Graph graph, Object key) {
        final NodeIndex index = new NodeIndex(graph, key);
        graph.addDataProvider(key, index);
        return index;
    }

    /** The map of the values set for nodes. */
    public NodeMap getNodeMap() {
        return map;
    }

    public Object get(Object node) {
        final Object value = map.get(node);
        // A node whose map value is null, whether set or missing, reads the previous provider's
        // value.
        return value != null || previous == null ? value : previous.get(node);
    }

    public void dispose() {
        if (previous != null) {
            graph.addDataProvider(key, previous);
        } else {
            graph.removeDataProvider(key);
        }
    }
}
