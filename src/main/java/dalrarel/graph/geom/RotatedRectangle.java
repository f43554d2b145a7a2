/*
 * Views an oriented box by the rotation of its width direction and exposes its bounds and corners
 * under other names.
 */
package dalrarel.graph.geom;

/**
 * An oriented box seen by its rotation: the cosine and sine of the angle of its width direction.
 */
public class RotatedRectangle extends OrientedBox {
    public RotatedRectangle(double anchorX, double anchorY, double width, double height, double upX, double upY) {
        super(anchorX, anchorY, width, height, upX, upY);
    }

    public double cos() {
        // The width direction is the right vector (-upY, upX), so its angle has cosine -upY and
        // sine upX. The upright up vector (0, -1) gives angle 0, and up (1, 0) gives cos 0, sin 1.
        return -getUpY();
    }

    public double sin() {
        return getUpX();
    }

    public RectD getBounds() {
        return getBoundingBox();
    }

    public static PointD[] corners(RotatedRectangle r) {
        return r.getCorners();
    }
}
