/*
 * Belongs to exactly one NodeRealizer, which creates it, and finds its node and view through that
 * realizer each time they are needed.
 */
package dalrarel.selection;

import dalrarel.graph.base.Node;

/**
 * The label of a node realizer. A new text is told to the view's realizer listeners ("text").
 */
public class NodeLabel extends Label {
    private final NodeRealizer realizer;
    private String text = "";

    NodeLabel(NodeRealizer realizer) {
        this.realizer = realizer;
    }

    public Node getNode() {
        return realizer.getNode();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // The previous text is kept for the event's old value.
        final String old = this.text;
        this.text = text;
        final Node n = getNode();
        // No event is sent while the realizer has no node or the node's graph is not a
        // Graph2DView, but the text changes anyway. Setting the same text again still sends an
        // event.
        if (n != null && n.getGraph() instanceof Graph2DView) {
            final Graph2DView view = (Graph2DView) n.getGraph();
            view.fireRealizerChange(new RealizerChangeEvent(view, this, "text", old, text));
        }
    }
}
