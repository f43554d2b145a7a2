/*
 * Adds a single fitContent call to the empty View interface.
 */
package dalrarel.layout.selection;

/**
 * A view that can fit its content to its drawing area.
 */
public interface FittableView extends View {
    void fitContent();
}
