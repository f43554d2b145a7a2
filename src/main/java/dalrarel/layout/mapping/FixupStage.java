/*
 * Reads each edge's full path, end points included, and writes back only the bends it keeps, so
 * the ports never change.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.geom.PointD;

/**
 * Tidies the edge paths after routing: drops each bend that repeats the point before it or lies
 * on the straight way from its predecessor to its successor. The drawing stays the same.
 */
public class FixupStage implements Layouter {
    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final List path = graph.getPathList(e);
            final List bends = new ArrayList();
            PointD prev = (PointD) path.get(0);
            for (int i = 1; i < path.size() - 1; i++) {
                final PointD p = (PointD) path.get(i);
                final PointD next = (PointD) path.get(i + 1);
                // A cross product near zero means the three points lie in line. A negative dot
                // product means the path turns back, and such a point is kept as a real bend.
                final double cross = (p.x - prev.x) * (next.y - p.y) - (p.y - prev.y) * (next.x - p.x);
                final double dot = (p.x - prev.x) * (next.x - p.x) + (p.y - prev.y) * (next.y - p.y);
                // Example: prev (0,0), p (5,0), next (10,0) give cross 0 and dot 25, so p is
                // dropped. A p equal to prev gives 0 for both and is dropped as well.
                if (Math.abs(cross) > 1e-9 || dot < 0) {
                    bends.add(p);
                    // prev moves on only at kept points, so a whole straight run is measured from
                    // its start.
                    prev = p;
                }
            }
            graph.setPoints(e, bends);
        }
    }
}
