package dalrarel.layout.mapping;

import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.OrientedRectangle;

/**
 * Where a node label may stand relative to its node: each place is given by a model parameter.
 */
public interface LabelModel {
    /** The parameters of the places the model offers a label that now has the box. */
    Object[] getParameters(OrientedRectangle box, NodeLayout node);

    /** The box of a label of the size at the place of the parameter. */
    OrientedRectangle getLabelPlacement(Dimension2D size, NodeLayout node, Object parameter);

    /** The parameter of the place nearest to the box. */
    Object createModelParameter(OrientedRectangle box, NodeLayout node);
}
