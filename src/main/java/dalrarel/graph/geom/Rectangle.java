/*
 * Gives RectD a second name with only the four-value constructor; OrientedRectangle returns it
 * from getBoundingBox.
 */
package dalrarel.graph.geom;

/**
 * A {@link RectD} under the name the labelers give a node's box.
 */
public class Rectangle extends RectD {
    public Rectangle(double x, double y, double width, double height) {
        super(x, y, width, height);
    }
}
