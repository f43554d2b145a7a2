package dalrarel.graph.base;

/**
 * A cell of an {@link EdgeList}.
 */
public class EdgeListCell extends ListCell {
    EdgeListCell(Object info) {
        super(info);
    }

    public Edge edge() {
        return (Edge) getInfo();
    }

    public EdgeListCell next() {
        return (EdgeListCell) super.next();
    }
}
