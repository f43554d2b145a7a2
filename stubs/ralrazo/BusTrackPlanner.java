package ralrazo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.LineD;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Stand-in for the bus track planner. planNodeTracks lays one straight track across the centers
 * of the bus nodes, along their wider extent and a base spacing beyond them, on the free line
 * nearest to them; planTracks takes the longest of the given segments, at most the multiplicity
 * of each direction. Each track becomes a thin temporary node, a {@link BusEnd}, that forces no
 * bend. The distance and the flag are kept but not read.
 */
class BusTrackPlanner {
  private final BusRouter2 router;
  private double distance;
  private int multiplicity;

  BusTrackPlanner(final BusRouter2 router) {
    this.router = router;
  }

  double getDistance() {
    return distance;
  }

  void setDistance(final double distance) {
    this.distance = distance;
  }

  int getMultiplicity() {
    return multiplicity;
  }

  void setMultiplicity(final int multiplicity) {
    this.multiplicity = multiplicity;
  }

  /** Dropped: not read by this stand-in. */
  void setFlag(final boolean flag) {
  }

  /** The tracks along the given segments: for each direction the longest, up to the multiplicity. */
  List planTracks(final LayoutGraph graph, final List[] segments) {
    final List result = new ArrayList();
    for (int i = 0; i < segments.length; i++) {
      final List sorted = new ArrayList(segments[i]);
      Collections.sort(sorted, Comparator.comparingDouble(s -> -((LineD) s).length()));
      for (int k = 0; k < Math.min(multiplicity, sorted.size()); k++) {
        final LineD line = (LineD) sorted.get(k);
        result.add(createTrack(graph, line.getStart(), line.getEnd()));
      }
    }
    return result;
  }

  /** One track for the given nodes. */
  List planNodeTracks(final LayoutGraph graph, final NodeCursor nodes) {
    final RectD centers = new RectD();
    for (nodes.toFirst(); nodes.ok(); nodes.next()) {
      centers.add(graph.getCenter(nodes.node()));
    }
    final boolean horizontal = centers.width >= centers.height;
    double sum = 0;
    for (nodes.toFirst(); nodes.ok(); nodes.next()) {
      sum += BusRouter2.coordinate(graph.getCenter(nodes.node()), !horizontal);
    }
    final double s = router.getBaseSpacing();
    final double min = horizontal ? centers.x - s : centers.y - s;
    final double max = horizontal ? centers.getMaxX() + s : centers.getMaxY() + s;
    // the nodes in the way of the track block the line across them, with a spacing
    final List blocked = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final RectD r = graph.getRectangle(nc.node());
      if (horizontal ? r.x < max && r.getMaxX() > min : r.y < max && r.getMaxY() > min) {
        blocked.add(horizontal ? new double[] {r.y - s, r.getMaxY() + s} : new double[] {r.x - s, r.getMaxX() + s});
      }
    }
    final double wanted = sum / nodes.size();
    double line = Double.NaN;
    final List candidates = new ArrayList();
    candidates.add(new double[] {wanted, wanted});
    candidates.addAll(blocked);
    for (int i = 0; i < candidates.size(); i++) {
      for (int k = 0; k < 2; k++) {
        final double c = ((double[]) candidates.get(i))[k];
        if ((Double.isNaN(line) || Math.abs(c - wanted) < Math.abs(line - wanted)) && isFree(blocked, c)) {
          line = c;
        }
      }
    }
    final List result = new ArrayList();
    result.add(horizontal ? createTrack(graph, new PointD(min, line), new PointD(max, line))
        : createTrack(graph, new PointD(line, min), new PointD(line, max)));
    return result;
  }

  private static boolean isFree(final List blocked, final double c) {
    for (int i = 0; i < blocked.size(); i++) {
      final double[] b = (double[]) blocked.get(i);
      if (c > b[0] && c < b[1]) {
        return false;
      }
    }
    return true;
  }

  /** A track from p to q, which lie on one horizontal or vertical line: a node 2 thick along it. */
  private static BusEnd createTrack(final LayoutGraph graph, final PointD p, final PointD q) {
    final Node node = graph.createNode();
    final boolean horizontal = p.y == q.y;
    graph.setSize(node, horizontal ? Math.abs(q.x - p.x) : 2, horizontal ? 2 : Math.abs(q.y - p.y));
    graph.setCenter(node, PointD.midpoint(p, q));
    return new BusEnd(node, new Segment(p, q), false);
  }
}
