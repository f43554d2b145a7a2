/*
 * Builds the face index in two passes over the nodes. The first makes a face for each node, and
 * the second links each face under its group parent's face or under the root. Two passes are
 * needed because a parent may come after its child.
 */
package dalrarel.A.G.C.A.A;

import dalrarel.A.G.RA;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.layout.grouping.GroupHierarchy;

/** Builds face indices. */
public final class F {
    private F() {
    }

    /** The faces of the graph's nodes, nested as the group hierarchy nests the nodes. */
    public static A A(RA graph) {
        final A index = new A();
        final GroupHierarchy groups = new GroupHierarchy(graph);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            index.add(nc.node(), groups.isGroupNode(nc.node()));
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node parent = groups.getParent(nc.node());
            (parent != null ? index.A(parent) : index.root()).B(index.A(nc.node()));
        }
        groups.dispose();
        return index;
    }
}
