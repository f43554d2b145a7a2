/*
 * Gives an oriented box a second name, with static and rect-named accessors that delegate to
 * OrientedBox.
 */
package dalrarel.graph.geom;

/**
 * A closed outline given by its corners: a box that may be turned.
 */
public class Outline extends OrientedBox {
    public Outline(double anchorX, double anchorY, double width, double height, double upX, double upY) {
        super(anchorX, anchorY, width, height, upX, upY);
    }

    /**
     * Static form of the inherited getCorners, returning the same four points.
     */
    public static PointD[] getCorners(Outline outline) {
        return outline.getCorners();
    }

    /** The upright box around the outline. */
    public RectD getRect() {
        return getBoundingBox();
    }
}
