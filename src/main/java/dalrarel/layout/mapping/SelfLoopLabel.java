/*
 * Passes the box, parameter, owner and internal flag through to EdgeLabelCost unchanged, with a
 * NodeLabel as the owner.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.OrientedBox;

/**
 * A candidate of a node label; its owner is the {@link NodeLabel}.
 */
public class SelfLoopLabel extends EdgeLabelCost {
    public SelfLoopLabel(OrientedBox box, Object parameter, NodeLabel owner, boolean internal) {
        super(box, parameter, owner, internal);
    }
}
