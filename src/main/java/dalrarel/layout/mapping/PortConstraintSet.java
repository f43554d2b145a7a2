package dalrarel.layout.mapping;

import dalrarel.graph.base.PortPointList;

/**
 * The port points a node offers its edge ends.
 */
public class PortConstraintSet extends PortPointList {
    /** Key of the node provider that gives each node's port constraint set. */
    public static final Object NODE_PORT_SET_KEY = "dalrarel.layout.mapping.PortConstraintSet.NODE_PORT_SET_KEY";
}
