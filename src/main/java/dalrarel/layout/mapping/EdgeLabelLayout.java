package dalrarel.layout.mapping;

/**
 * The layout of an edge label, with the placement it prefers.
 */
public class EdgeLabelLayout extends LabelLayout {
    private Object preferredPlacementDescriptor;

    public Object getPreferredPlacementDescriptor() {
        return preferredPlacementDescriptor;
    }

    public void setPreferredPlacementDescriptor(Object descriptor) {
        preferredPlacementDescriptor = descriptor;
    }
}
