/*
 * Answers a single minimum size; NodeRealizer here never returns a provider.
 */
package dalrarel.selection;

import dalrarel.graph.geom.Dimension2D;

/**
 * The size limits of a node realizer.
 */
public interface SizeConstraintProvider {
    Dimension2D getMinimumSize();
}
