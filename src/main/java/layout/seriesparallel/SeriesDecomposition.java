/*
 * Stacks a series node's two child parts and their shared node vertically.
 */
package layout.seriesparallel;

import dalrarel.graph.base.Node;

/**
 * Two parts one after the other: the first part, the node they share, the second part, each below
 * the one before by the node's gap and centred on its ports.
 */
class SeriesDecomposition extends DecompositionNode {
  PortBoxes layoutPart(Node vertex, LayoutContext context) {
    // The tester creates a series node's edge to the upper part first, so the first out-edge leads
    // to it and the last to the lower part.
    final Node first = vertex.firstOutEdge().target();
    final PortBoxes above = context.getPortBoxes(first);
    final PortBoxes below = context.getPortBoxes(vertex.lastOutEdge().target());
    final Node v = entry(first).getTarget();
    // Empty boxes are passed as null, so alignNode does not sort edges by them.
    final PortBoxes node = NodeShifter.createNodeBoxes(v, above.isEmpty() ? null : above,
        below.isEmpty() ? null : below, context);
    final PortBoxes boxes = context.createPortBoxes(vertex);
    boxes.addChild(v);
    boxes.add(node);
    if (above.isEmpty()) {
      boxes.getInPorts().addAll(node.getInPorts());
    } else {
      above.translate(0, node.getMinY() - NodeShifter.getGap(v, false, context) - above.getMaxY());
      // The node is centred under the upper part before the lower part is centred under the node,
      // whose ports that step reads.
      NodeShifter.alignBoxes(above, node, boxes, context);
      boxes.getInPorts().addAll(above.getInPorts());
    }
    if (below.isEmpty()) {
      boxes.getOutPorts().addAll(node.getOutPorts());
    } else {
      below.translate(0, node.getMaxY() + NodeShifter.getGap(v, true, context) - below.getMinY());
      NodeShifter.alignBoxes(node, below, boxes, context);
      boxes.getOutPorts().addAll(below.getOutPorts());
    }
    return boxes;
  }
}
