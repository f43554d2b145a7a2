/*
 * Stores a node box in four fields. A new layout starts at the origin with size 30 by 30, and the
 * copy constructor reads another layout's four values once.
 */
package dalrarel.layout.mapping;

/**
 * A node layout that holds its values.
 */
public class NodeLayoutImpl implements NodeLayout {
    private double x;
    private double y;
    private double width = 30;
    private double height = 30;

    public NodeLayoutImpl() {
    }

    /**
     * Only the values are copied, so later changes to either layout do not show up in the other.
     */
    public NodeLayoutImpl(NodeLayout layout) {
        x = layout.getX();
        y = layout.getY();
        width = layout.getWidth();
        height = layout.getHeight();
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

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
