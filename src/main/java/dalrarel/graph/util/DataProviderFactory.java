package dalrarel.graph.util;

import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.base.NodeMap;

/**
 * Creates data maps and providers.
 */
public class DataProviderFactory {
    private DataProviderFactory() {
    }

    public static NodeMap createNodeMap() {
        return new HashedDataMap.ForNodes();
    }

    public static EdgeMap createEdgeMap() {
        return new HashedDataMap.ForEdges();
    }

    public static NodeIdIndex createNodeIdIndex() {
        return new HashedDataMap();
    }

    public static DataMap createDataMap() {
        return new HashedDataMap();
    }

    public static NodeMap newNodeMap() {
        return createNodeMap();
    }

    public static EdgeMap newEdgeMap() {
        return createEdgeMap();
    }

    public static NodeIdIndex newNodeIdIndex() {
        return createNodeIdIndex();
    }

    public static NodeIdIndex newIdIndex() {
        return createNodeIdIndex();
    }
}
