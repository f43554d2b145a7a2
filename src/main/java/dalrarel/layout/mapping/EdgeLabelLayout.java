/*
 * Gives an untyped view of the preferred placement for callers that pass descriptors around as
 * plain objects.
 */
package dalrarel.layout.mapping;

/**
 * The layout of an edge label, with the placement it prefers.
 */
public class EdgeLabelLayout extends LabelLayout {
    /** The same as {@link #getPreferredPlacement()}. */
    public Object getPreferredPlacementDescriptor() {
        return getPreferredPlacement();
    }

    /** Sets the preferred placement; the descriptor is a {@link LabelLayout}. */
    public void setPreferredPlacementDescriptor(Object descriptor) {
        // Any other type fails with a ClassCastException; null passes the cast.
        setPreferredPlacement((LabelLayout) descriptor);
    }
}
