/*
 * Extends the tree routing with two ways of ordering a group's children and a size for each group
 * node. routeEdges always passes the edge angles to setEdgeOrder, while applyEdgeOrder does so
 * only when sortEdges is set, so the order of these calls decides which order is in force.
 */
package dalrarel.circular;

import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.RectD;
import dalrarel.graphlib.layout.tree.TreeRouter;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Places the graph of groups as a tree. Each group is turned about its center afterwards, so it
 * gets the room of the circle about its center that holds its nodes however it is turned. The
 * children of a group follow the angles of the edges to them, or with sorted edges the order
 * applied last.
 */
class EdgeRouter extends TreeRouter {
    private boolean sortEdges;

    void setSortEdges(boolean sortEdges) {
        this.sortEdges = sortEdges;
    }

    /** Orders the children by the angles of the edges to them; the caller turns each group by its in-angle. */
    void routeEdges(EdgeMap angles, NodeMap inAngles) {
        setEdgeOrder(angles);
    }

    void applyEdgeOrder(EdgeMap order) {
        if (sortEdges) {
            setEdgeOrder(order);
        }
    }

    protected Dimension2D getNodeSize(LayoutGraph graph, Node v) {
        // the nodes of a group stand about the origin until they are moved to their group
        double r = 0;
        // Example: a node rectangle from x -10 to 30 and y -5 to 5 gives hypot(30, 5) ≈ 30.4, so
        // the group gets a square of about 60.8; taking the farther edge on each axis separately
        // never underestimates the farthest corner.
        for (NodeCursor nc = ((CircularGrouper) graph).getNodeGroup(v).nodes(); nc.ok(); nc.next()) {
            final RectD b = ((LayoutGraph) nc.node().getGraph()).getRectangle(nc.node());
            r = Math.max(r, Math.hypot(Math.max(-b.x, b.getMaxX()), Math.max(-b.y, b.getMaxY())));
        }
        // A group with no nodes keeps r at 0 and gets a square of size 0.
        return new Dimension2D(2 * r, 2 * r);
    }
}
