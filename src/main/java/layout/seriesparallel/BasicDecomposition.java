/*
 * layoutPart gets a decomposition vertex its port boxes from the context, and reroutes the
 * vertex's edge through a marker only when the parent's type is 2. The context hides that edge and
 * keeps an EdgeMarker for the marker, and both halves become ports at the marker's center.
 */
package layout.seriesparallel;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * A single edge. Between two nodes one after the other it runs straight and takes no room. Beside
 * other parts it gets a lane of its own: a marker node stands in for it, with an edge from its
 * source and one to its target, until the layouter puts its path back together.
 */
class BasicDecomposition extends DecompositionNode {
  PortBoxes layoutPart(Node vertex, LayoutContext context) {
    final PortBoxes boxes = context.createPortBoxes(vertex);
    final Edge parent = vertex.firstInEdge();
    // A vertex without an in-edge, or under any other parent type, gets the boxes as the context
    // made them, with no ports added here.
    if (parent != null && entry(parent.source()).getType() == 2) {
      final LayoutGraph graph = context.getGraph();
      final Edge e = entry(vertex).getEdge();
      final Node marker = graph.createNode();
      graph.setSize(marker, 1, 1);
      // A 1 by 1 marker centered at the origin; its center is the point of both ports.
      graph.setCenter(marker, 0, 0);
      final Edge in = graph.createEdge(e.source(), marker);
      final Edge out = graph.createEdge(marker, e.target());
      context.hide(e);
      context.getMarkers().set(marker, new SeriesParallelLayouter2.EdgeMarker(e));
      boxes.init(marker, graph);
      boxes.getInPorts().add(new PortBoxes.PortBox(in, graph.getCenter(marker)));
      boxes.getOutPorts().add(new PortBoxes.PortBox(out, graph.getCenter(marker)));
    }
    return boxes;
  }
}
