/*
 * Uses the changed node or label as the PropertyChangeEvent source and keeps the view separately,
 * so getTarget and getGraph2D return the two apart.
 */
package dalrarel.selection;

import java.beans.PropertyChangeEvent;

/**
 * A property of a node or label of a view has changed: "text" of a label, "realizer" of a node.
 */
public class RealizerChangeEvent extends PropertyChangeEvent {
    private final Graph2DView view;

    public RealizerChangeEvent(Graph2DView view, Object target, String property, Object oldValue,
            Object newValue) {
        // The target, not the view, is passed as the source, which is why getTarget can return
        // getSource.
        super(target, property, oldValue, newValue);
        this.view = view;
    }

    /** The node or label that changed. */
    public Object getTarget() {
        return getSource();
    }

    public Graph2DView getGraph2D() {
        return view;
    }
}
