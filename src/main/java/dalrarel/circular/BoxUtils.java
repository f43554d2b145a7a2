/*
 * Static box helpers: a union and the gap between box edges.
 */
package dalrarel.circular;

import dalrarel.graph.geom.RectD;

/**
 * Helpers for boxes.
 */
class BoxUtils {
    /** The smallest box holding both; a null box counts as none. */
    static RectD union(RectD a, RectD b) {
        final RectD r = new RectD(b);
        if (a != null) {
            r.add(a);
        }
        return r;
    }

    /** The shortest distance between the boxes; 0 when they meet or overlap. */
    static double distance(RectD a, RectD b) {
        final double dx = Math.max(0, Math.max(a.x - b.getMaxX(), b.x - a.getMaxX()));
        final double dy = Math.max(0, Math.max(a.y - b.getMaxY(), b.y - a.getMaxY()));
        // Example: gaps of 3 across and 4 down give 5; boxes that overlap on one axis have a gap
        // of 0 on that axis.
        return Math.hypot(dx, dy);
    }
}
