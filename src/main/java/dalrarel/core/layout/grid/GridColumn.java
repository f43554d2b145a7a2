/*
 * Adds left and right insets to the shared track data and gives size and minimum size under width
 * names, with short aliases for the insets. GridModel's column adjust adds both insets to a node's
 * width.
 */
package dalrarel.core.layout.grid;

import dalrarel.graph.layout.grid.Column;

/**
 * A column of a partition grid: its x position, width and minimum width, and the room kept free
 * left and right of the nodes in it.
 */
public class GridColumn extends GridTrack implements Column, dalrarel.A.G.A.C {
    private double leftInset;
    private double rightInset;

    GridColumn(int index) {
        super(index);
    }

    public double getLeftInset() {
        return leftInset;
    }

    public void setLeftInset(double leftInset) {
        this.leftInset = leftInset;
    }

    public double getRightInset() {
        return rightInset;
    }

    public void setRightInset(double rightInset) {
        this.rightInset = rightInset;
    }

    /**
     * Never below the minimum width, as getSize takes the larger.
     */
    public double getWidth() { return getSize(); }

    public double getMinimumWidth() { return getMinSize(); }

    public void setMinimumWidth(double width) { setMinSize(width); }

    public double leftInset() { return getLeftInset(); }

    public double rightInset() { return getRightInset(); }
}
