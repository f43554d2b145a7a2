/*
 * Base of the tree's layout nodes: layout builds a part's boxes with the subclass's layoutPart
 * and, for the tree root, adds the terminals.
 */
package layout.seriesparallel;

import dalrarel.graph.base.Node;

/**
 * Lays out the part of the graph that a node of the decomposition tree stands for, from the boxes
 * of its children in the tree, and returns its boxes. The root also places the two terminals.
 */
abstract class DecompositionNode {
  PortBoxes layout(Node vertex, LayoutContext context) {
    final PortBoxes boxes = layoutPart(vertex, context);
    // A tree node without in-edges is the root, so the terminals are attached once, above and
    // below the whole drawing.
    if (vertex.inDegree() == 0) {
      NodeShifter.attach(entry(vertex).getSource(), boxes, true, context);
      NodeShifter.attach(entry(vertex).getSink(), boxes, false, context);
    }
    return boxes;
  }

  abstract PortBoxes layoutPart(Node vertex, LayoutContext context);

  static DecompositionEntry entry(Node vertex) {
    return (DecompositionEntry) vertex.getGraph().getDataProvider(SeriesParallelKeys.DECOMPOSITION_KEY).get(vertex);
  }
}
