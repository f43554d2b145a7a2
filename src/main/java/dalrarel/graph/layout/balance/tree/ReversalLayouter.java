package dalrarel.graph.layout.balance.tree;

import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Ranks the nodes of a graph and reverses every edge that points from a higher to a lower rank.
 */
public interface ReversalLayouter {
  /**
   * Writes each node's rank into the map, puts the edges it reverses into the list and returns the
   * number of ranks.
   */
  int reverseCycleEdges(LayoutGraph graph, NodeMap rank, EdgeList reversedEdges);
}
