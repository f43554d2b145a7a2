/*
 * Immutable record of one decomposition tree node: its type code, its two terminals and a
 * representative edge, filled by SeriesParallelTester and read back through
 * DecompositionNode.entry.
 */
package layout.seriesparallel;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;

/**
 * What a node of the decomposition tree stands for: a part of the graph between two terminals,
 * a series (type 1) or parallel (type 2) composition of its children or a single edge (type 0).
 * The edge is the part's single edge, or for a composition the edge of its first child.
 */
class DecompositionEntry {
  /**
   * 0, 1 or 2 as the tester creates them; the tester checks for 2 when it merges parallel nodes.
   */
  private final int type;
  private final Node source;
  private final Node sink;
  private final Edge edge;

  DecompositionEntry(int type, Node source, Node sink, Edge edge) {
    this.type = type;
    this.source = source;
    this.sink = sink;
    this.edge = edge;
  }

  int getType() {
    return type;
  }

  /** The source terminal. */
  Node getNode() {
    return source;
  }

  /** The sink terminal. */
  Node getTarget() {
    return sink;
  }

  Edge getEdge() {
    return edge;
  }

  Node getSource() {
    return getNode();
  }

  Node getSink() {
    return getTarget();
  }
}
