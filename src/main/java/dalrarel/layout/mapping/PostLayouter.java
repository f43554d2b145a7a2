/*
 * Rewrites the bends of every edge. It walks the full path from the source point to the target
 * point and keeps a point only if it lies off the line from the last kept point to the next point.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.PointList;
import dalrarel.graph.geom.PointD;

/**
 * Cleans up the edge paths after a layout: removes each bend that lies on the straight line
 * between the points before and after it, within 0.001.
 */
public class PostLayouter implements Layouter {
    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final PointList path = new PointList(graph.getPathList(ec.edge()));
            final PointList bends = new PointList();
            PointD last = (PointD) path.first();
            // The loop stops before the last point and starts after the first, so the two end
            // points are never treated as bends.
            for (int i = 1; i + 1 < path.size(); i++) {
                final PointD p = (PointD) path.get(i);
                final PointD next = (PointD) path.get(i + 1);
                // Cross product of the vectors from last to p and from last to next: twice the
                // triangle's area, and zero when the three points lie on one line.
                final double cross = (p.x - last.x) * (next.y - last.y) - (p.y - last.y) * (next.x - last.x);
                // Scaling the tolerance by the length, at least 1, turns this into a distance from
                // the line. Example: last (0, 0), p (5, 0.0001), next (10, 0): cross is -0.001,
                // the limit is 0.01, so p is dropped.
                if (Math.abs(cross) > 0.001 * Math.max(1, last.distanceTo(next))) {
                    bends.add(p);
                    last = p;
                }
            }
            graph.setPoints(ec.edge(), bends);
        }
    }
}
