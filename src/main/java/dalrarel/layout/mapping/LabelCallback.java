/*
 * Both hooks are empty, so a subclass may override either one alone, and this base class leaves
 * the label's box and size untouched.
 */
package dalrarel.layout.mapping;

/**
 * Hooks around the placement of an edge label: {@link #prepare} before its size is read for an
 * edge running to the side, {@link #complete} once it is placed. This one changes nothing; a
 * subclass may turn or resize the label.
 */
public class LabelCallback {
    public void prepare(LayoutGraph graph, EdgeLabel label, Side side) {
    }

    public void complete(LayoutGraph graph, EdgeLabel label) {
    }
}
