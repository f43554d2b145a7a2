/*
 * Declares the callbacks a copier uses to build a copy: the new graph, each node and each edge,
 * plus hooks run before and after graph-level data is copied.
 */
package dalrarel.graph.util;

import java.util.Map;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;

/**
 * Copies graphs through a factory that makes the new graph, nodes and edges.
 */
public class GraphCopier {
    /** Makes the parts of a copy. */
    public interface CopyFactory {
        Node copyNode(Graph targetGraph, Node node);

        /**
         * The copied edge joins ends that are already copied, so its nodes must be copied before
         * it.
         */
        Edge copyEdge(Graph targetGraph, Node newSource, Node newTarget, Edge edge);

        Graph createGraph();

        void preCopyGraphData(Graph graph, Graph newGraph);

        void postCopyGraphData(Graph graph, Graph newGraph, Map nodeMap, Map edgeMap);
    }
}
