/*
 * Only narrows the owner's type to EdgeLabel; everything else is as in EdgeLabelCost.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.OrientedBox;

/**
 * A candidate of an edge label; its owner is the {@link EdgeLabel}.
 */
public class EdgeLabelFlags extends EdgeLabelCost {
    public EdgeLabelFlags(OrientedBox box, Object parameter, EdgeLabel owner, boolean internal) {
        super(box, parameter, owner, internal);
    }
}
