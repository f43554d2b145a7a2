/*
 * Static helpers: one finds where two lines meet, each given by a point and a slope, and two bring
 * an angle into one turn while converting between radians and degrees.
 */
package dalrarel.graph.geom;

/**
 * Geometry helpers: angles and lines.
 */
public final class GeometryUtils {
    private GeometryUtils() {
    }

    /**
     * The point where two lines meet, the one through p1 and the one through p2, each at right
     * angles to a direction of the given slope: for the midpoints and slopes of two chords of a
     * circle, its center. Null when the lines are parallel.
     */
    public static PointD intersect(PointD p1, double slope1, PointD p2, double slope2) {
        // Each line is written as a·x + b·y = c with (a, b) = (1, slope), the direction it crosses
        // at right angles; an infinite slope gives (0, 1), a horizontal line y = p.y.
        final double a1 = Double.isInfinite(slope1) ? 0 : 1;
        final double b1 = Double.isInfinite(slope1) ? 1 : slope1;
        final double a2 = Double.isInfinite(slope2) ? 0 : 1;
        final double b2 = Double.isInfinite(slope2) ? 1 : slope2;
        final double c1 = a1 * p1.x + b1 * p1.y;
        final double c2 = a2 * p2.x + b2 * p2.y;
        // Solved by Cramer's rule; det is zero exactly when the two (a, b) pairs are parallel. For
        // p1 (0, 0) with slope 0 and p2 (0, 2) with infinite slope, det is 1 and the result is (0,
        // 2).
        final double det = a1 * b2 - a2 * b1;
        return det == 0 ? null : new PointD((c1 * b2 - c2 * b1) / det, (a1 * c2 - a2 * c1) / det);
    }

    /** An angle in radians as degrees in [0, 360). */
    public static double normalize(double radians) {
        final double degrees = Math.toDegrees(radians) % 360;
        // Java's % keeps the sign of the dividend, so -π/2 gives -90, which becomes 270.
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /** An angle in degrees as radians in [0, 2π). */
    public static double normalizeAngle(double degrees) {
        final double radians = Math.toRadians(degrees) % (2 * Math.PI);
        // Same folding in radians: -90 degrees gives -π/2, which becomes 3π/2.
        return radians < 0 ? radians + 2 * Math.PI : radians;
    }
}
