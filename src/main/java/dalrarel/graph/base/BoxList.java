/*
 * Stores boxes in an ObjectList and hands out keys that reach each box again in constant time.
 */
package dalrarel.graph.base;

/**
 * A list of boxes.
 */
public class BoxList extends ObjectList {
    /** Appends the box and returns the key that finds it again. */
    public BoxKey append(dalrarel.graph.geom.RectD box) {
        // addLast returns the new cell, and wrapping it in a key lets elementAt read the box
        // straight from that cell.
        return new BoxKey(addLast(box));
    }

    /** The element appended under the key. */
    public Object elementAt(BoxKey key) {
        return key.cell.getInfo();
    }

    public BoxCursor cursor() {
        return new BoxCursor(this);
    }
}
