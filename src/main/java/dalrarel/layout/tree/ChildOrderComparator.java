/*
 * Compares two edges by the centers of their target nodes, each center taken from that edge's own
 * layout graph. Because of the casts, objects that are not edges throw ClassCastException.
 */
package dalrarel.layout.tree;

import java.util.Comparator;

import dalrarel.graph.base.Edge;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Orders the edges to a node's children as their targets stand: by the x of their centers, then
 * by the y.
 */
public class ChildOrderComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        final Edge e1 = (Edge) o1;
        final Edge e2 = (Edge) o2;
        final PointD c1 = ((LayoutGraph) e1.getGraph()).getCenter(e1.target());
        final PointD c2 = ((LayoutGraph) e2.getGraph()).getCenter(e2.target());
        // A tie on x is settled by y; centers (5, 9) and (5, 2) put the second edge first.
        return c1.x != c2.x ? Double.compare(c1.x, c2.x) : Double.compare(c1.y, c2.y);
    }
}
