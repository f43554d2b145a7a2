/*
 * Declares the graph an engine works on, registration of EdgeLabelListener objects as an add and
 * remove pair, a per-edge exclusion test and a way to mark label nodes.
 */
package dalrarel.core.layout.routing;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;

/**
 * A routing engine that places edge labels through label nodes: it tells its listeners when it
 * splits an edge.
 */
public interface LabelHost {
    Graph getGraph();

    void addListener(EdgeLabelListener listener);

    void removeListener(EdgeLabelListener listener);

    /** Whether the engine leaves the edge alone. */
    boolean isExcluded(Edge edge);

    /** Marks the node as one that stands for an edge label. */
    void markLabelNode(Node node);
}
