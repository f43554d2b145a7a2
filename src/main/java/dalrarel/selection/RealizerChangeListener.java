/*
 * Callback that Graph2DView.fireRealizerChange calls for replaced realizers, backups and label
 * texts.
 */
package dalrarel.selection;

/**
 * Hears label texts and realizers change in a view.
 */
public interface RealizerChangeListener {
    void onRealizerChange(RealizerChangeEvent e);
}
