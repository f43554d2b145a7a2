/*
 * Called by NodeShifter.alignNode once per node, after that node's edges are sorted.
 */
package layout.seriesparallel;

import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Places the ports of the edges at a node.
 */
public interface PortLayouter {
  void layoutEdgePorts(LayoutGraph graph, Node node);
}
