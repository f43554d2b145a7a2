/*
 * Gives PointPath a second name, built only from an array of points.
 */
package dalrarel.graph.geom;

/**
 * A path of points joined by straight segments: a {@link PointPath}.
 */
public class PolyLine extends PointPath {
    public PolyLine(PointD[] points) {
        super(points);
    }
}
