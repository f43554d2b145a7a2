package dalrarel.A.G.H.A;

import java.util.List;

import dalrarel.A.A.Y;
import dalrarel.A.G.D.C;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.NodeCursor;

/**
 * The order constraints of the layered engine: A(a, b) asks for b after a in their row, B(a, b)
 * for b before a. The pairs go to the engine's list (TreeCoreLayouter.getOrderPairs), whose rows
 * honour them, until B() drops them. A node that the graph's grouping keys put in a group counts
 * for that group node, which stands for it, with the rest of the group, while the engine runs.
 */
public class CA {
    private final List pairs;
    private final Graph graph;

    public CA(List pairs, Graph graph) {
        this.pairs = pairs;
        this.graph = graph;
    }

    public void A(Y a, Y b) {
        Y first = standIn(a);
        Y second = standIn(b);
        if (first != second) {
            pairs.add(new Y[] {first, second});
        }
    }

    public void B(Y a, Y b) {
        A(b, a);
    }

    public void B() {
        pairs.clear();
    }

    /** The group node whose id is the node's parent id, else the node itself. */
    private Y standIn(Y v) {
        DataProvider parentIds = graph.getDataProvider(C.B);
        DataProvider ids = graph.getDataProvider(C.E);
        // Without either key provider no lookup runs, and the node stands for itself.
        Object parentId = parentIds != null && ids != null ? parentIds.get(v) : null;
        // Linear scan where the first match wins and only one level is mapped, so a group inside a
        // group is not mapped further. Example: a parent id g1 and a node with id g1 give that
        // node.
        for (NodeCursor nc = graph.nodes(); parentId != null && nc.ok(); nc.next()) {
            if (parentId.equals(ids.get(nc.node()))) {
                return nc.node();
            }
        }
        return v;
    }
}
