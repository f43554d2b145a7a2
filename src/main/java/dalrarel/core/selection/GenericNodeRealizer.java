/*
 * Builds its auto bounds feature itself from the insets, handing it this realizer, while the size
 * constraint provider is stored as passed. Both fields are final, so the features chosen at
 * construction stay, and a getter gives null for each one not supplied.
 */
package dalrarel.core.selection;

import dalrarel.graph.geom.DoubleInsets;
import dalrarel.hierarchy.tree.AutoBoundsFeature;
import dalrarel.selection.NodeRealizer;
import dalrarel.selection.SizeConstraintProvider;

/**
 * A node realizer made up of features: auto bounds around the node's children, with the given
 * insets, and size constraints; either may be left out (null).
 */
public class GenericNodeRealizer extends NodeRealizer {
    private final AutoBoundsFeature autoBounds;
    private final SizeConstraintProvider sizes;

    public GenericNodeRealizer(DoubleInsets autoBoundsInsets, SizeConstraintProvider sizes) {
        this.autoBounds = autoBoundsInsets == null ? null : new AutoBoundsFeature(this, autoBoundsInsets);
        this.sizes = sizes;
    }

    public AutoBoundsFeature getAutoBoundsFeature() {
        return autoBounds;
    }

    public SizeConstraintProvider getSizeConstraintProvider() {
        return sizes;
    }
}
