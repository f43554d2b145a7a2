/*
 * Tests whether a point lies on a segment by building a LineSegment from the two ends and asking
 * it.
 */
package dalrarel.graph.geom;

/**
 * Geometric tests.
 */
public final class GeometryUtil {
    private GeometryUtil() {
    }

    /** Whether the point lies on the segment from a to b, up to a small tolerance. */
    public static boolean isBetween(PointD a, PointD b, PointD p) {
        return new LineSegment(a, b).contains(p);
    }
}
