/*
 * Adds a static slope helper to LineSegment.
 */
package dalrarel.graph.geom;

/**
 * A line segment, made from its two end points.
 */
public class Segment extends LineSegment {
    public Segment(PointD first, PointD second) {
        super(first, second);
    }

    /** The rise over the run of the segment; infinite for an upright one. */
    public static double slopeOf(Segment s) {
        // For (0, 0) to (2, 4) this is 4 / 2 = 2; a zero-length segment gives 0.0 / 0.0, which is
        // NaN.
        return (s.getEnd().y - s.getStart().y) / (s.getEnd().x - s.getStart().x);
    }
}
