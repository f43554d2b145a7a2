/*
 * A free-standing node layout for a label's box, set from location and size when built.
 */
package dalrarel.layout.mapping;

/**
 * A node box that stands alone, with no node.
 */
public class LabelBox extends NodeLayoutImpl {
    public LabelBox(double x, double y, double width, double height) {
        setLocation(x, y);
        setSize(width, height);
    }
}
