/*
 * Does nothing until setEnabled(true), and accepts every graph. Each path keeps its first and last
 * point. An inner point is kept only when GeometryUtil.isBetween does not find it between the last
 * kept point and the next point.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.geom.GeometryUtil;
import dalrarel.graph.geom.PointD;

/**
 * The last step of a layout: when enabled, it takes out of every edge path the points that lie on
 * the straight way between their neighbours, repeated points among them.
 */
public class FinalLayouter implements Layouter {
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        if (!enabled) {
            return;
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final PointD[] p = graph.getPath(ec.edge()).getPoints();
            final List kept = new ArrayList();
            kept.add(p[0]);
            for (int i = 1; i < p.length - 1; i++) {
                // The test uses the last kept point, not the previous point. For example, in
                // (0,0), (5,0), (8,0), (10,0), once (5,0) is dropped, (8,0) is tested against
                // (0,0) and (10,0).
                if (!GeometryUtil.isBetween((PointD) kept.get(kept.size() - 1), p[i + 1], p[i])) {
                    kept.add(p[i]);
                }
            }
            kept.add(p[p.length - 1]);
            graph.setPath(ec.edge(), kept);
        }
    }
}
