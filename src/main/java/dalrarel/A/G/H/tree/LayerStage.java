/*
 * A contract for a stage that sizes gaps inside layers. Both hooks default to doing nothing, so an
 * implementation must supply only spacing.
 */
package dalrarel.A.G.H.tree;

import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Gives the smallest distance between two neighbours in a layer. prepare runs before the first
 * spacing of a layout and finish after the last.
 */
public interface LayerStage {
  /**
   * The default does nothing; override it when spacing needs state built per layout.
   */
  default void prepare(LayoutGraph graph, Lane lane, Sequence sequence) {
  }

  default void finish(LayoutGraph graph, Lane lane, Sequence sequence) {
  }

  /**
   * The smallest distance between node1 and node2, its right neighbour in the layer; a null node
   * stands for the layer's end on that side.
   */
  double spacing(LayoutGraph graph, LaneItem layer, Sequence sequence, Node node1, Node node2);
}
