/*
 * Types an ObjectList cell as holding an edge, casting both its content and its successor.
 */
package dalrarel.graph.base;

/**
 * A list cell holding an edge.
 */
public class EdgeCell extends ListCell {
    EdgeCell(Object info) {
        super(info);
    }

    public Edge edge() {
        return (Edge) getInfo();
    }

    public EdgeCell next() {
        return (EdgeCell) super.next();
    }
}
