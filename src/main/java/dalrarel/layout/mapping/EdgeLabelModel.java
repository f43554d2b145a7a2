package dalrarel.layout.mapping;

import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.OrientedRectangle;
import dalrarel.graph.geom.PointPath;

/**
 * Where an edge label may stand relative to its edge's path: each place is given by a model
 * parameter.
 */
public interface EdgeLabelModel {
    /** The parameters of the places the model offers a label that now has the box. */
    Object[] getParameters(OrientedRectangle box, PointPath path);

    /** The box of a label of the size at the place of the parameter. */
    OrientedRectangle getLabelPlacement(Dimension2D size, PointPath path, Object parameter);
}
