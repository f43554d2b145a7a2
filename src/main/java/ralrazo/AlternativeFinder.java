/*
 * Collects, for one end of an edge, the other nodes whose rectangles contain that end's absolute
 * port point, and narrows them to those that are not the edge's far end.
 */
package ralrazo;

import java.util.ArrayList;
import java.util.Collection;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Finds the nodes an edge end could meet instead of its own node.
 */
final class AlternativeFinder {
  private AlternativeFinder() {
  }

  /** The nodes other than the end's own whose boxes hold the port of the end. */
  static Collection findCandidates(final LayoutGraph graph, final Edge e, final boolean source) {
    final Node own = source ? e.source() : e.target();
    final PointD port = source ? graph.getSourcePointAbs(e) : graph.getTargetPointAbs(e);
    final Collection result = new ArrayList();
    // Every node is scanned, so each call takes time in proportion to the graph's node count.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node() != own && graph.getRectangle(nc.node()).contains(port)) {
        result.add(nc.node());
      }
    }
    return result;
  }

  /** The candidates other than the far end of the edge. */
  static Collection findAlternatives(final LayoutGraph graph, final Edge e, final Collection candidates,
      final boolean source) {
    // The copy leaves the given collection as it was; ArrayList.remove drops one occurrence of the
    // far end.
    final Collection result = new ArrayList(candidates);
    result.remove(source ? e.target() : e.source());
    return result;
  }
}
