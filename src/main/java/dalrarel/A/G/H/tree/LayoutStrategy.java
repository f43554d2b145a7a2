/*
 * A one-method contract; implementations receive both lanes along with the graph and sequence.
 */
package dalrarel.A.G.H.tree;

import dalrarel.layout.mapping.LayoutGraph;

/**
 * Merges the layers of one lane into another lane.
 */
public interface LayoutStrategy {
  void alignPair(LayoutGraph graph, Sequence seq, Lane lane1, Lane lane2);
}
