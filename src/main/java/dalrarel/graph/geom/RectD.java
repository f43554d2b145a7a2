/*
 * Holds a mutable axis-aligned rectangle in public fields and supports growing it point by point,
 * containment tests and overlap tests. A negative size marks it empty, and add, contains and
 * intersects each check for that first. An empty rectangle can be grown from nothing but never
 * contains or overlaps anything.
 */
package dalrarel.graph.geom;

/**
 * A rectangle with double coordinates: its upper left corner, its width and its height. A
 * rectangle with a negative width or height is empty.
 */
public class RectD {
    /**
     * Public and mutable: any holder can change the frame, and derived values such as getMaxX read
     * these fields at call time.
     */
    public double x;
    public double y;
    public double width;
    public double height;

    /** An empty rectangle, to be grown with {@link #add}. */
    public RectD() {
        // A width and height of -1 mark the rectangle empty, and add replaces the whole frame on
        // the first point.
        this(0, 0, -1, -1);
    }

    public RectD(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public RectD(PointD location, Dimension2D size) {
        this(location.x, location.y, size.getWidth(), size.getHeight());
    }

    public RectD(RectD r) {
        this(r.x, r.y, r.width, r.height);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getMinX() {
        return x;
    }

    public double getMinY() {
        return y;
    }

    public double getMaxX() {
        return x + width;
    }

    public double getMaxY() {
        return y + height;
    }

    public double getCenterX() {
        return x + width / 2;
    }

    public double getCenterY() {
        return y + height / 2;
    }

    public PointD getCenter() {
        return new PointD(getCenterX(), getCenterY());
    }

    public PointD getLocation() {
        return new PointD(x, y);
    }

    public Dimension2D getSize() {
        return new Dimension2D(width, height);
    }

    public boolean isEmpty() {
        // A zero width or height is not empty: such a rectangle is a line or a point and still
        // contains its own points.
        return width < 0 || height < 0;
    }

    public void setFrame(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setFrame(RectD r) {
        setFrame(r.x, r.y, r.width, r.height);
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public void translate(double dx, double dy) {
        x += dx;
        y += dy;
    }

    /** Grows this rectangle to hold the point. */
    public void add(double px, double py) {
        // The first point added replaces an empty frame with a zero-size one at that point.
        if (isEmpty()) {
            setFrame(px, py, 0, 0);
            return;
        }
        final double minX = Math.min(x, px);
        final double minY = Math.min(y, py);
        final double maxX = Math.max(getMaxX(), px);
        final double maxY = Math.max(getMaxY(), py);
        // Otherwise the frame widens to the union of its old extent and the point: empty, then (2,
        // 3), then (5, 1) gives [2, 3, 0, 0] and then [2, 1, 3, 2].
        setFrame(minX, minY, maxX - minX, maxY - minY);
    }

    public void add(PointD p) {
        add(p.x, p.y);
    }

    /** Grows this rectangle to hold the other one; an empty one changes nothing. */
    public void add(RectD r) {
        if (r.isEmpty()) {
            return;
        }
        // Adding the two opposite corners grows the frame to hold the whole rectangle.
        add(r.x, r.y);
        add(r.getMaxX(), r.getMaxY());
    }

    public boolean contains(double px, double py) {
        // Borders count as inside; an empty rectangle contains no point.
        return !isEmpty() && px >= x && px <= getMaxX() && py >= y && py <= getMaxY();
    }

    public boolean contains(PointD p) {
        return contains(p.x, p.y);
    }

    /** Whether the rectangles share an area, not only a border. */
    public boolean intersects(RectD r) {
        return intersects(this, r);
    }

    public static boolean intersects(RectD a, RectD b) {
        // Strict comparisons leave out rectangles that only share an edge or corner: [0, 0, 1, 1]
        // and [1, 0, 1, 1] do not intersect, since 1 < 1 fails.
        return !a.isEmpty() && !b.isEmpty() && a.x < b.getMaxX() && b.x < a.getMaxX()
                && a.y < b.getMaxY() && b.y < a.getMaxY();
    }

    public boolean equals(Object o) {
        if (!(o instanceof RectD)) {
            return false;
        }
        final RectD r = (RectD) o;
        // Compares the four fields with ==, so a rectangle with a NaN field is never equal to one
        // another.
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }

    public int hashCode() {
        return java.util.Objects.hash(x, y, width, height);
    }

    public String toString() {
        return "[" + x + ", " + y + ", " + width + ", " + height + "]";
    }

    public double x() {
        return getX();
    }

    public double y() {
        return getY();
    }

    public double width() {
        return getWidth();
    }

    public double height() {
        return getHeight();
    }

    /** Whether the other rectangle lies wholly in this one, borders included. */
    public PointD getCorner() {
        // Returns the upper left corner as a new point, the same as getLocation.
        return getLocation();
    }

    /** Whether the other rectangle lies wholly inside this one. */
    public boolean contains(RectD r) {
        // For a non-empty r, its upper left and lower right corners lie in this upright rectangle
        // only if all of r does. An empty receiver contains nothing.
        return contains(r.x, r.y) && contains(r.getMaxX(), r.getMaxY());
    }
}
