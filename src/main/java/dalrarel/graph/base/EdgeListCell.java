/*
 * Types the cells of an EdgeList, so that walking from one cell to the next needs no cast.
 */
package dalrarel.graph.base;

/**
 * A cell of an {@link EdgeList}.
 */
public class EdgeListCell extends EdgeCell {
    EdgeListCell(Object info) {
        super(info);
    }

    public EdgeListCell next() {
        return (EdgeListCell) super.next();
    }
}
