/*
 * Hands out hash-backed data maps and array-backed node and edge maps; each create method has
 * new-named aliases that return the same kind of map. The array-backed maps override get and put
 * of a HashedDataMap subclass to read and write the slot at the element's index(). Because
 * HashedDataMap routes getInt, getDouble, getBool and the setters through get and put, those reach
 * the array too. Other HashMap methods see only the underlying table, which these puts never fill.
 */
package dalrarel.graph.util;

import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.Node;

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

    /** An edge map of ints held in the array, at the index of each edge. */
    public static EdgeMap createIndexEdgeMap(final int[] values) {
        // The array needs a slot for every edge index used. put returns null instead of the old
        // value and truncates the number. For example, put on an edge with index 3 and value 2.7
        // stores 2 in values[3].
        return new HashedDataMap.ForEdges() {
            public Object get(Object edge) {
                return Integer.valueOf(values[((Edge) edge).index()]);
            }

            public Object put(Object edge, Object value) {
                values[((Edge) edge).index()] = ((Number) value).intValue();
                return null;
            }
        };
    }

    /** A node map of ints held in the array, at the index of each node. */
    public static dalrarel.graph.base.NodeMap createIntNodeMap(final int[] values) {
        // The same scheme for nodes: get boxes values[index], and put truncates any Number into
        // the slot at the node's index.
        return new HashedDataMap.ForNodes() {
            public Object get(Object node) {
                return Integer.valueOf(values[((dalrarel.graph.base.Node) node).index()]);
            }

            public Object put(Object node, Object value) {
                values[((dalrarel.graph.base.Node) node).index()] = ((Number) value).intValue();
                return null;
            }
        };
    }

    /** A node map of doubles held in the array, at the index of each node. */
    public static NodeMap fromDoubleArray(double[] values) {
        return indexNodeMap(values);
    }

    /** A node map of ints held in the array, at the index of each node. */
    public static NodeMap fromIntArray(int[] values) {
        return indexNodeMap(values);
    }

    /**
     * Array.get boxes an int as Integer and a double as Double. put treats any array that is not
     * int[] as double[], so fromDoubleArray with put(node, 3) stores 3.0.
     */
    private static NodeMap indexNodeMap(final Object values) {
        return new HashedDataMap.ForNodes() {
            public Object get(Object node) {
                return java.lang.reflect.Array.get(values, ((Node) node).index());
            }

            public Object put(Object node, Object value) {
                if (values instanceof int[]) {
                    ((int[]) values)[((Node) node).index()] = ((Number) value).intValue();
                } else {
                    ((double[]) values)[((Node) node).index()] = ((Number) value).doubleValue();
                }
                return null;
            }
        };
    }
}
