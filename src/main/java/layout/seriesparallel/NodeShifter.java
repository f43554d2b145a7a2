/*
 * Builds the boxes of single graph nodes and joins boxes vertically. createNodeBoxes collects a
 * node's ports, alignNode orders its edges by the neighbouring boxes before the port layouter
 * runs, and attach and getGap place boxes a gap apart with their port groups centred. All moves go
 * through PortBoxes.translate, which carries nodes and bends along.
 */
package layout.seriesparallel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Places nodes and parts of the drawing against each other, top to bottom.
 */
final class NodeShifter {
  private NodeShifter() {
  }

  /**
   * Lays out the ports of the node's edges with the context's port layouter, the in-edges ordered
   * by the out-ports above, the out-edges by the in-ports below (either boxes may be null), and
   * takes the new points into the node's own boxes, if it has them.
   */
  static void alignNode(Node node, PortBoxes above, PortBoxes below, LayoutContext context) {
    // In-edges take the left-to-right order of the out-ports they come from above.
    if (above != null) {
      node.sortInEdges(byPort(above.getOutPorts()));
    }
    if (below != null) {
      node.sortOutEdges(byPort(below.getInPorts()));
    }
    final PortLayouter layouter = context.getPortLayouter();
    // The boxes are handed over before layoutEdgePorts runs; other port layouters get none.
    if (layouter instanceof EdgePortLayouter) {
      ((EdgePortLayouter) layouter).setSourceBoxes(above != null ? above.getOutPorts() : null);
      ((EdgePortLayouter) layouter).setTargetBoxes(below != null ? below.getInPorts() : null);
    }
    layouter.layoutEdgePorts(context.getGraph(), node);
    // The port layouter may have moved the edge ends, so the node's stored boxes re-read them.
    if (context.getPortBoxes(node) != null) {
      context.getPortBoxes(node).update();
    }
  }

  /**
   * Moves the bottom boxes sideways so that the middle of their in-ports is under the middle of
   * the top boxes' out-ports, and widens the third boxes to hold both.
   */
  static void alignBoxes(PortBoxes top, PortBoxes bottom, PortBoxes into, LayoutContext context) {
    // If either side has no ports there is nothing to centre, and bottom keeps its x. Example: top
    // out-ports at x 10 and 30 (centre 20) and bottom in-ports at 0 and 8 (centre 4) move bottom
    // right by 16, with y unchanged.
    if (!top.getOutPorts().isEmpty() && !bottom.getInPorts().isEmpty()) {
      bottom.translate(new PortBoxes.BoxBounds(top.getOutPorts()).getCenterX()
          - new PortBoxes.BoxBounds(bottom.getInPorts()).getCenterX(), 0);
    }
    into.add(top);
    into.add(bottom);
  }

  /**
   * The boxes of the node, centred at the origin, with a port for each of its edges laid out by
   * {@link #alignNode}.
   */
  static PortBoxes createNodeBoxes(Node node, PortBoxes above, PortBoxes below, LayoutContext context) {
    final LayoutGraph graph = context.getGraph();
    graph.setCenter(node, 0, 0);
    final PortBoxes boxes = context.createPortBoxes(node);
    boxes.init(node, graph);
    for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
      boxes.getInPorts().add(new PortBoxes.PortBox(e, graph.getTargetPointAbs(e)));
    }
    // The ports are added before alignNode, so its update refreshes these very boxes with the
    // laid-out points.
    for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      boxes.getOutPorts().add(new PortBoxes.PortBox(e, graph.getSourcePointAbs(e)));
    }
    alignNode(node, above, below, context);
    return boxes;
  }

  /**
   * Places a terminal above or below the boxes, its ports centred on theirs, and makes it one of
   * the nodes the boxes move.
   */
  static void attach(Node node, PortBoxes boxes, boolean above, LayoutContext context) {
    // A terminal above (the source) orders its out-edges by the boxes' in-ports; one below (the
    // sink) orders its in-edges by their out-ports.
    final PortBoxes nb = createNodeBoxes(node, above ? null : boxes, above ? boxes : null, context);
    final double dx = new PortBoxes.BoxBounds(above ? boxes.getInPorts() : boxes.getOutPorts()).getCenterX()
        - new PortBoxes.BoxBounds(above ? nb.getOutPorts() : nb.getInPorts()).getCenterX();
    final double gap = getGap(node, above, context);
    // Example, above: boxes top at 0, gap 20 and terminal box from -15 to 15 give dy = 0 - 20 - 15
    // = -35, so the terminal spans -50 to -20.
    nb.translate(dx, above ? boxes.getMinY() - gap - nb.getMaxY() : boxes.getMaxY() + gap - nb.getMinY());
    boxes.add(nb);
    boxes.addChild(node);
  }

  /**
   * The distance the node keeps to what lies below it (or above): the most any of its out-edges
   * (in-edges) asks for, at least the minimum spacing.
   */
  static double getGap(Node node, boolean below, LayoutContext context) {
    double gap = context.getMinSpacing();
    for (EdgeCursor ec = below ? node.outEdges() : node.inEdges(); ec.ok(); ec.next()) {
      final Preprocessor pre = context.getPreprocessor(ec.edge());
      // Example: a minimum spacing of 10 and a default Preprocessor (lengths 0, 20, 0) give 20;
      // the largest of the three lengths counts, not their sum.
      gap = Math.max(gap, Math.max(pre.getSourceLength(), Math.max(pre.getMinLength(), pre.getTargetLength())));
    }
    return gap;
  }

  /** Orders edges by the x of their ports in the list; edges without one come last. */
  private static Comparator byPort(List ports) {
    final Map x = new HashMap();
    for (Iterator it = ports.iterator(); it.hasNext(); ) {
      final PortBoxes.PortBox p = (PortBoxes.PortBox) it.next();
      x.put(p.getKey(), Double.valueOf(p.getX()));
    }
    return (a, b) -> Double.compare(x.containsKey(a) ? ((Double) x.get(a)).doubleValue() : Double.MAX_VALUE,
        x.containsKey(b) ? ((Double) x.get(b)).doubleValue() : Double.MAX_VALUE);
  }
}
