/*
 * Lays out a parallel tree node by placing its children's already computed boxes in a row and
 * gathering their ports.
 */
package layout.seriesparallel;

import java.util.Iterator;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;

/**
 * Parts between the same two terminals side by side, left to right in the order of their first
 * edges at the source terminal (which the layouter sorts by the comparators first), the spacing
 * apart and their tops aligned. Each out-port above the common bottom gets a bend straight below
 * it at the bottom.
 */
class ParallelDecomposition extends DecompositionNode {
  PortBoxes layoutPart(Node vertex, LayoutContext context) {
    final NodeList children = new NodeList(vertex.successors());
    children.sort((a, b) -> context.getRank(entry((Node) a).getEdge()) - context.getRank(entry((Node) b).getEdge()));
    final PortBoxes boxes = context.createPortBoxes(vertex);
    double x = 0;
    for (Iterator it = children.iterator(); it.hasNext(); ) {
      final PortBoxes child = context.getPortBoxes((Node) it.next());
      // Each child's left edge goes to x and its top to 0. With widths 30 and 40 and spacing 10,
      // the children span 0..30 and 40..80.
      child.translate(x - child.getMinX(), -child.getMinY());
      x = child.getMaxX() + context.getSpacing();
      boxes.add(child);
      boxes.getInPorts().addAll(child.getInPorts());
      boxes.getOutPorts().addAll(child.getOutPorts());
    }
    final double bottom = boxes.getMaxY();
    for (Iterator it = boxes.getOutPorts().iterator(); it.hasNext(); ) {
      final PortBoxes.PortBox p = (PortBoxes.PortBox) it.next();
      // The 1e-6 tolerance keeps ports already at the bottom, up to rounding, from getting a
      // zero-length bend. Moving the port makes the row's out-ports share one line.
      if (p.getY() < bottom - 1e-6) {
        boxes.addBend((Edge) p.getKey(), p.getX(), bottom);
        p.moveTo(new dalrarel.graph.geom.PointD(p.getX(), bottom));
      }
    }
    return boxes;
  }
}
