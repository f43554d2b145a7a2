package dalrarel.circular;

import dalrarel.graph.base.Edge;
import dalrarel.graph.geom.PointD;
import dalrarel.graphlib.layout.tree.TreeRouter;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Stand-in for the layouter that packs the groups closer when their centers need not be kept.
 * It places the graph of groups again as a tree, in the node and edge order given, each group
 * in the box its representative has now; it reads none of the shapes, label boxes and edge
 * segments left on the graph.
 */
class SubLayouter extends TreeRouter {
    void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
    }

    /** A piece of the route of a group edge: one of the edges it stands for, from end to end. */
    static class RouteSegment {
        final Edge edge;
        final PointD source;
        final PointD target;

        RouteSegment(Edge edge, PointD source, PointD target) {
            this.edge = edge;
            this.source = source;
            this.target = target;
        }
    }
}
