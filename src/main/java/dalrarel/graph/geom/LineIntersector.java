/*
 * Computes where two infinite lines, each given by two points, cross.
 */
package dalrarel.graph.geom;

/**
 * Crossings of straight lines.
 */
public final class LineIntersector {
    private LineIntersector() {
    }

    /**
     * The point where the line through (x1, y1) and (x2, y2) crosses the line through (x3, y3)
     * and (x4, y4), or null when they are parallel.
     */
    public static PointD intersect(double x1, double y1, double x2, double y2, double x3, double y3,
            double x4, double y4) {
        final double dx1 = x2 - x1;
        final double dy1 = y2 - y1;
        final double dx2 = x4 - x3;
        final double dy2 = y4 - y3;
        final double det = dx1 * dy2 - dy1 * dx2;
        // det is the cross product of the two directions. The bound grows with the product of
        // their lengths, so near-parallel lines and zero-length directions give null at any scale.
        if (Math.abs(det) < 1e-12 * Math.max(1, Math.hypot(dx1, dy1) * Math.hypot(dx2, dy2))) {
            return null;
        }
        // a is the parameter along the first line: for (0, 0)-(2, 0) and (1, -1)-(1, 1), det = 4
        // and a = 0.5, giving (1, 0).
        final double a = ((x3 - x1) * dy2 - (y3 - y1) * dx2) / det;
        return new PointD(x1 + a * dx1, y1 + a * dy1);
    }
}
