/*
 * Runs the core first and then, when orthogonal routing is on, adds a bend to the straight edges
 * it left.
 */
package dalrarel.layout.grouping;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * A stage around an edge layouter: with orthogonal routing, the default, each edge the core left
 * without bends and slanted gets one bend, so that it runs vertically from its source, then
 * horizontally into its target.
 */
public class GroupPlacer extends AbstractLayoutStage {
    private boolean orthogonalRouting = true;

    public void setOrthogonalRouting(boolean orthogonalRouting) {
        this.orthogonalRouting = orthogonalRouting;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
        if (!orthogonalRouting) {
            return;
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final EdgeLayout l = graph.getLayout(e);
            final PointD s = graph.getSourcePointAbs(e);
            final PointD t = graph.getTargetPointAbs(e);
            // Edges that already have bends, or that run exactly horizontally or vertically, are
            // left as the core routed them.
            if (l.pointCount() == 0 && s.x != t.x && s.y != t.y) {
                // The bend takes x from the source and y from the target: an edge from (0, 0) to
                // (10, 20) gets its bend at (0, 20), giving a vertical leg and then a horizontal
                // one.
                l.addPoint(s.x, t.y);
            }
        }
    }
}
