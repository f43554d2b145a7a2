/*
 * Holds a rotatable rectangle in y-down screen coordinates as a mutable anchor corner, a size and
 * a unit up vector. Center, corners and bounding box are computed on demand from these six fields,
 * with the right vector (-upY, upX) as the width direction. Setters therefore take effect at once,
 * and nothing is cached.
 */
package dalrarel.graph.geom;

/**
 * A rectangle that may be turned: its anchor is the lower left corner, its up vector points from
 * there along the left side.
 */
public class OrientedBox {
    private double anchorX;
    private double anchorY;
    private double width;
    private double height;
    /**
     * setUpVector keeps this vector at length 1, which the derived corners need so that the sides
     * measure width and height.
     */
    private double upX;
    private double upY;

    /** An upright box whose upper left corner is at (x, y). */
    public OrientedBox(double x, double y, double width, double height) {
        // The up vector (0, -1) points toward smaller y, so the anchor goes at the bottom left,
        // (x, y + height), and the left side reaches back up to y.
        this(x, y + height, width, height, 0, -1);
    }

    public OrientedBox(double anchorX, double anchorY, double width, double height, double upX, double upY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.width = width;
        this.height = height;
        setUpVector(upX, upY);
    }

    public OrientedBox(OrientedBox box) {
        copyFrom(box);
    }

    /**
     * Copies the fields as they are, without normalizing again, so the copy gets exactly the
     * source's up vector; the copy constructor relies on this.
     */
    public void copyFrom(OrientedBox box) {
        anchorX = box.anchorX;
        anchorY = box.anchorY;
        width = box.width;
        height = box.height;
        upX = box.upX;
        upY = box.upY;
    }

    public double getAnchorX() {
        return anchorX;
    }

    public double getAnchorY() {
        return anchorY;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getUpX() {
        return upX;
    }

    public double getUpY() {
        return upY;
    }

    public void setAnchor(double x, double y) {
        anchorX = x;
        anchorY = y;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /** Sets the up vector; it is scaled to length 1. */
    public void setUpVector(double x, double y) {
        final double length = Math.hypot(x, y);
        // A zero vector cannot be normalized, so it falls back to (0, -1), the upright direction.
        upX = length > 0 ? x / length : 0;
        upY = length > 0 ? y / length : -1;
    }

    /** Moves the box so that its center is at the point. */
    public void setCenter(double cx, double cy) {
        // Moves only the anchor, by the offset between the wanted center and the current one; size
        // and rotation stay as they are.
        final PointD c = getCenter();
        anchorX += cx - c.x;
        anchorY += cy - c.y;
    }

    public PointD getCenter() {
        // the right vector is the up vector turned clockwise in screen coordinates
        final double rightX = -upY;
        final double rightY = upX;
        // The center is the anchor plus half the up side plus half the right side: an upright box
        // made with (0, 0, 4, 2) has anchor (0, 2), up (0, -1), right (1, 0) and center (2, 1).
        return new PointD(anchorX + (upX * height + rightX * width) / 2,
                anchorY + (upY * height + rightY * width) / 2);
    }

    public void moveBy(double dx, double dy) {
        anchorX += dx;
        anchorY += dy;
    }

    /** The four corners, starting at the anchor. */
    public PointD[] getCorners() {
        // The corners go from the anchor along the up side, then across, then back; for the
        // upright (0, 0, 4, 2) box that is (0, 2), (0, 0), (4, 0), (4, 2).
        final double rightX = -upY;
        final double rightY = upX;
        return new PointD[]{
                new PointD(anchorX, anchorY),
                new PointD(anchorX + upX * height, anchorY + upY * height),
                new PointD(anchorX + upX * height + rightX * width, anchorY + upY * height + rightY * width),
                new PointD(anchorX + rightX * width, anchorY + rightY * width)};
    }

    /** The smallest upright rectangle that holds the box. */
    public RectD getBoundingBox() {
        // Starts from an empty RectD, so the first corner sets the frame and the rest widen it.
        final RectD r = new RectD();
        for (PointD p : getCorners()) {
            r.add(p);
        }
        return r;
    }

    public String toString() {
        return "OrientedBox[anchor=(" + anchorX + ", " + anchorY + "), " + width + " x " + height
                + ", up=(" + upX + ", " + upY + ")]";
    }

    public void setCenter(PointD p) {
        setCenter(p.x, p.y);
    }
}
