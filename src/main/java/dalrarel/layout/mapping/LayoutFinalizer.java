/*
 * Its parent, but enabled at construction, so no setEnabled call is needed.
 */
package dalrarel.layout.mapping;

/**
 * The last step of a layout, switched on: see {@link FinalLayouter}.
 */
public class LayoutFinalizer extends FinalLayouter {
    public LayoutFinalizer() {
        setEnabled(true);
    }
}
