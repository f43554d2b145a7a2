/*
 * Creates the library's node, edge and id maps, and a node map backed by a caller's int array.
 */
package dalrarel.A.D;

import dalrarel.A.A.I;
import dalrarel.A.A.J;
import dalrarel.A.A.M;
import dalrarel.graph.base.Node;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.HashedDataMap;

/** Map factory under its short name; see {@link DataProviderFactory}. */
public final class e {
    private e() {
    }

    public static I C() { return DataProviderFactory.createNodeMap(); }

    public static J B() { return DataProviderFactory.createEdgeMap(); }

    public static M A() { return DataProviderFactory.createNodeIdIndex(); }

    /** A node map whose int values are the entries of the array at the nodes' indices. */
    public static I A(final int[] values) {
        // Reads and writes go straight to the caller's array at the node's index, so changes show
        // in the array, and an index past its end throws. Example: with values {4, 7}, a node of
        // index 1 gives 7.
        return new HashedDataMap.ForNodes() {
            public int getInt(Object v) {
                return values[((Node) v).index()];
            }

            public void setInt(Object v, int value) {
                values[((Node) v).index()] = value;
            }
        };
    }
}
