/*
 * Mirrors GridColumn vertically: top and bottom insets on the shared track data, size and minimum
 * size under height names, and short inset aliases. GridModel's row adjust adds both insets to a
 * node's height.
 */
package dalrarel.core.layout.grid;

import dalrarel.graph.layout.grid.Row;

/**
 * A row of a partition grid: its y position, height and minimum height, and the room kept free
 * above and below the nodes in it.
 */
public class GridRow extends GridTrack implements Row, dalrarel.A.G.A.B {
    private double topInset;
    private double bottomInset;

    GridRow(int index) {
        super(index);
    }

    public double getTopInset() {
        return topInset;
    }

    public void setTopInset(double topInset) {
        this.topInset = topInset;
    }

    public double getBottomInset() {
        return bottomInset;
    }

    public void setBottomInset(double bottomInset) {
        this.bottomInset = bottomInset;
    }

    /**
     * Never below the minimum height, as getSize takes the larger.
     */
    public double getHeight() { return getSize(); }

    public double getMinimumHeight() { return getMinSize(); }

    public void setMinimumHeight(double height) { setMinSize(height); }

    public double topInset() { return getTopInset(); }

    public double bottomInset() { return getBottomInset(); }
}
