/*
 * Declares the view of a grid row that the partition layouter reads and writes: its index, id,
 * offset, size and minimum size, weight, and top and bottom insets.
 */
package dalrarel.graph.layout.grid;

/**
 * A grid row under the names the partition layouter uses: {@link dalrarel.core.layout.grid.GridRow}.
 */
public interface Row {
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

    double getTopInset();

    void setTopInset(double inset);

    double getBottomInset();

    void setBottomInset(double inset);
}
