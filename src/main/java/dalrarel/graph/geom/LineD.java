/*
 * Gives the plain segment type a second name; it adds nothing to LineSegment.
 */
package dalrarel.graph.geom;

/**
 * A straight line segment between two points: a {@link LineSegment}.
 */
public class LineD extends LineSegment {
    public LineD(PointD first, PointD second) {
        super(first, second);
    }
}
