package dalrarel.core.layout.routing;

import dalrarel.graph.base.Edge;

/**
 * Follows the edges of a {@link LabelHost} that carry labels.
 */
public interface EdgeLabelListener {
    /** The edge was replaced by the new edges, in path order from its source to its target. */
    void onEdgeSplit(Edge oldEdge, Edge[] newEdges);
}
