/*
 * Tests oriented boxes against each other, against upright rectangles and against segments by
 * reducing each shape to its corner points and projecting them on side normals. Containment is
 * tested by projecting corners onto the outer box's own axes. The class also adds constructors
 * from an upright rectangle or another box, and a bounding box of the subtype Rectangle.
 */
package dalrarel.graph.geom;

/**
 * An {@link OrientedBox} under the name the labelers use, with the tests they make on boxes.
 * Boxes and segments are tested by their separating axes; a tolerance eps lets shapes that lie
 * up to eps apart still meet, and a negative one asks for an overlap deeper than -eps.
 */
public class OrientedRectangle extends OrientedBox {
    public OrientedRectangle(double anchorX, double anchorY, double width, double height, double upX, double upY) {
        super(anchorX, anchorY, width, height, upX, upY);
    }

    /** The upright box of the rectangle. */
    public OrientedRectangle(RectD r) {
        // Uses the upright constructor, so (r.x, r.y) becomes the upper left corner.
        super(r.x, r.y, r.width, r.height);
    }

    public OrientedRectangle(OrientedBox box) {
        super(box);
    }

    public Dimension2D getSize() {
        return new Dimension2D(getWidth(), getHeight());
    }

    /**
     * Narrows the return type to Rectangle by copying the frame of the inherited bounding box.
     */
    public Rectangle getBoundingBox() {
        final RectD r = super.getBoundingBox();
        return new Rectangle(r.x, r.y, r.width, r.height);
    }

    /** Whether every corner of inner lies in outer, or at most eps outside it. */
    public static boolean contains(OrientedBox outer, OrientedBox inner, double eps) {
        final PointD[] corners = inner.getCorners();
        for (int i = 0; i < corners.length; i++) {
            final double dx = corners[i].x - outer.getAnchorX();
            final double dy = corners[i].y - outer.getAnchorY();
            // up and right are the corner's coordinates in the outer box's frame: its offset from
            // the anchor projected onto the unit up vector and onto the right vector (-upY, upX).
            final double up = dx * outer.getUpX() + dy * outer.getUpY();
            final double right = -dx * outer.getUpY() + dy * outer.getUpX();
            // Inside means 0 <= up <= height and 0 <= right <= width, each widened by eps; a
            // negative eps shrinks the allowed region instead.
            if (up < -eps || up > outer.getHeight() + eps || right < -eps || right > outer.getWidth() + eps) {
                return false;
            }
        }
        return true;
    }

    public static boolean intersects(OrientedBox box, RectD rect, double eps) {
        return meet(box.getCorners(), new OrientedRectangle(rect).getCorners(), eps);
    }

    public static boolean intersects(OrientedBox box, LineSegment segment, double eps) {
        // The segment is passed as a two-point shape; its two edges give opposite normals, which
        // separate it from the box alike.
        return meet(box.getCorners(), new PointD[]{segment.getFirstEndPoint(), segment.getSecondEndPoint()}, eps);
    }

    public static boolean intersects(OrientedBox a, OrientedBox b, double eps) {
        return meet(a.getCorners(), b.getCorners(), eps);
    }

    /** Whether no side normal of the two convex shapes separates them by more than eps. */
    private static boolean meet(PointD[] a, PointD[] b, double eps) {
        // For two convex shapes in the plane, the side normals of both shapes are the only axes
        // that need checking: if none of them separates the shapes, they meet.
        for (int k = 0; k < 2; k++) {
            final PointD[] shape = k == 0 ? a : b;
            for (int i = 0; i < shape.length; i++) {
                final PointD p = shape[i];
                final PointD q = shape[(i + 1) % shape.length];
                final double length = p.distanceTo(q);
                // The normal of the side from p to q, scaled to length 1 so that projected gaps
                // are true distances comparable with eps. Zero-length sides, such as repeated
                // corners, give no axis and are skipped.
                if (length > 0 && separates((p.y - q.y) / length, (q.x - p.x) / length, a, b, eps)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean separates(double nx, double ny, PointD[] a, PointD[] b, double eps) {
        // Each shape is reduced to the interval its points cover when projected on the axis.
        double minA = Double.MAX_VALUE, maxA = -Double.MAX_VALUE, minB = Double.MAX_VALUE, maxB = -Double.MAX_VALUE;
        for (int i = 0; i < a.length; i++) {
            minA = Math.min(minA, a[i].x * nx + a[i].y * ny);
            maxA = Math.max(maxA, a[i].x * nx + a[i].y * ny);
        }
        for (int i = 0; i < b.length; i++) {
            minB = Math.min(minB, b[i].x * nx + b[i].y * ny);
            maxB = Math.max(maxB, b[i].x * nx + b[i].y * ny);
        }
        // The shapes are separated only when the gap exceeds eps. [0, 1] and [1.5, 2] with eps 0.6
        // are not separated, since 1 < 0.9 fails. [0, 1] and [0.95, 2] with eps -0.1 are, since 1
        // < 1.05.
        return maxA < minB - eps || maxB < minA - eps;
    }
}
