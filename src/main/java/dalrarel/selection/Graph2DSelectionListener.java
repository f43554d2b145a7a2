/*
 * Callback that Graph2DView.setSelected calls once for each real change, with the view and the
 * item.
 */
package dalrarel.selection;

/**
 * Hears selection changes in a view.
 */
public interface Graph2DSelectionListener {
    void onGraph2DSelectionEvent(Graph2DSelectionEvent e);
}
