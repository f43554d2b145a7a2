/*
 * Computes the gap between two axis-aligned rectangles.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.RectD;

/**
 * Distances between rectangles.
 */
public final class RectDistance {
    private RectDistance() {
    }

    /** The shortest distance between the two rectangles; 0 when they touch or overlap. */
    public static double distance(RectD a, RectD b) {
        // Example: a (0, 0, 10, 10) and b (13, 14, 5, 5) give dx 3 and dy 4, so the distance is 5;
        // overlap along one axis makes that axis's term 0.
        final double dx = Math.max(0, Math.max(b.x - a.getMaxX(), a.x - b.getMaxX()));
        final double dy = Math.max(0, Math.max(b.y - a.getMaxY(), a.y - b.getMaxY()));
        return Math.hypot(dx, dy);
    }
}
