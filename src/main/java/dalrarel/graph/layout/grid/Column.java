/*
 * Declares the view of a grid column that the partition layouter reads and writes: its index, id,
 * offset, size and minimum size, weight, and left and right insets.
 */
package dalrarel.graph.layout.grid;

/**
 * A grid column under the names the partition layouter uses: {@link dalrarel.core.layout.grid.GridColumn}.
 */
public interface Column {
    int getIndex();

    Object getId();

    void setId(Object id);

    double getOffset();

    void setOffset(double offset);

    double getSize();

    void setSize(double size);

    double getMinSize();

    void setMinSize(double minSize);

    double getWeight();

    void setWeight(double weight);

    double getLeftInset();

    void setLeftInset(double inset);

    double getRightInset();

    void setRightInset(double inset);
}
