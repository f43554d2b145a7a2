/*
 * Carries the view as the event source, plus the changed item. The event does not say whether the
 * item is now selected, so listeners ask the view through isSelected.
 */
package dalrarel.selection;

import java.util.EventObject;

/**
 * The selection state of an item of a view has changed.
 */
public class Graph2DSelectionEvent extends EventObject {
    private final Object item;

    public Graph2DSelectionEvent(Graph2DView view, Object item) {
        super(view);
        this.item = item;
    }

    /** The node, edge, bend, port or label whose state changed. */
    public Object getItem() {
        return item;
    }

    public Graph2DView getGraph2D() {
        return (Graph2DView) getSource();
    }

    /**
     * Returns the same view as getGraph2D under a second name.
     */
    public Graph2DView getGraph() {
        return getGraph2D();
    }
}
