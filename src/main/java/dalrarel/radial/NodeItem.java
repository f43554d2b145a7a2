/*
 * Wraps the graph node a ring item stands for, so code walking the rings can get back to it.
 * SectorLayouter makes one for every node that is not in its dummy map.
 */
package dalrarel.radial;

import dalrarel.graph.base.Node;

/**
 * A node on its ring.
 */
class NodeItem extends LayerItem
{
    private final Node node;

    NodeItem(Node node)
    {
        this.node = node;
    }

    Node getNode()
    {
        return node;
    }
}
