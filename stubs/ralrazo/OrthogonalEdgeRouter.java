// Stand-in: the grid edge router behind BusRouter2 (see the class comment and the README's Stand-ins).
package ralrazo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.TreeSet;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.PortConstraint;
import dalrarel.layout.mapping.PortConstraints;
import dalrarel.layout.mapping.PortSpec;

/**
 * Stand-in for the orthogonal grid router. It keeps the routing options and routes the edges that
 * its edge selection picks, through an {@link EdgeDataProviderHelper}, one after another on a
 * grid: the lines through the centers of the nodes, at the base spacing around them, and through
 * the borders and ports of the two end nodes. A path leaves its source and meets its target on a
 * side that the ports under {@link PortSpec#SIDE_KEY} allow (any side without ports), never
 * crosses the inside of a node, and is the shortest with a cost of four base spacings per bend.
 * Self-loops and edges it finds no way for keep their paths. Of the options it reads only the edge
 * selection and the base spacing; the others are kept for the callers, and the ones without a
 * getter are dropped.
 */
public class OrthogonalEdgeRouter extends AbstractLayoutStage {
  /** The side of each direction: +x east, -x west, +y south, -y north. */
  private static final int[] SIDES = {PortConstraint.EAST, PortConstraint.WEST, PortConstraint.SOUTH, PortConstraint.NORTH};
  private static final int[] DX = {1, -1, 0, 0};
  private static final int[] DY = {0, 0, 1, -1};

  private byte edgeSelection;
  private Object routingKey = Layouter.SELECTED_EDGES;
  private int baseSpacing = 10;
  private int minDistance = 5;
  private int gridStep = 10;
  private double gutterWidth = 1;
  private boolean compactLayout;
  private boolean snapping;
  private final Range origin = new Range();

  /** Routes the selected edges after the core layouter, if any, has run. */
  public void doLayout(final LayoutGraph graph) {
    doLayoutCore(graph);
    final EdgeDataProviderHelper helper = new EdgeDataProviderHelper(graph, this);
    helper.checkDataProviders();
    helper.copyEdgeBools();
    try {
      final DataProvider selected = helper.getBoolProvider();
      for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); selected != null && ec.ok(); ec.next()) {
        if (selected.getBool(ec.edge()) && !ec.edge().isSelfLoop()) {
          route(graph, ec.edge());
        }
      }
    } finally {
      helper.restoreDataProvider();
    }
  }

  public boolean canLayout(final LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  private void route(final LayoutGraph g, final Edge e) {
    final double s = baseSpacing;
    final TreeSet xs = new TreeSet();
    final TreeSet ys = new TreeSet();
    final List boxes = new ArrayList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      final RectD r = g.getRectangle(nc.node());
      boxes.add(r);
      xs.addAll(Arrays.asList(r.x - s, r.getCenterX(), r.getMaxX() + s));
      ys.addAll(Arrays.asList(r.y - s, r.getCenterY(), r.getMaxY() + s));
    }
    final List[] ports = {ports(g, e, true), ports(g, e, false)};
    final RectD[] ends = {g.getRectangle(e.source()), g.getRectangle(e.target())};
    for (int k = 0; k < 2; k++) {
      xs.addAll(Arrays.asList(ends[k].x, ends[k].getMaxX()));
      ys.addAll(Arrays.asList(ends[k].y, ends[k].getMaxY()));
      for (Iterator it = ports[k].iterator(); it.hasNext();) {
        final double[] p = (double[]) it.next();
        if (!Double.isNaN(p[0])) {
          xs.add(p[0]);
          ys.add(p[1]);
        }
      }
    }
    final double[] x = toArray(xs);
    final double[] y = toArray(ys);
    final int n = x.length * y.length * 4;
    // state (point, direction of the last move); state n is the target
    final double[] dist = new double[n + 1];
    final double[] goal = new double[n];
    final int[] prev = new int[n + 1];
    Arrays.fill(dist, Double.POSITIVE_INFINITY);
    Arrays.fill(goal, Double.POSITIVE_INFINITY);
    final PriorityQueue queue = new PriorityQueue((a, b) -> Double.compare(((double[]) a)[0], ((double[]) b)[0]));
    for (int k = 0; k < 2; k++) {
      for (Iterator it = ports[k].iterator(); it.hasNext();) {
        final double[] p = (double[]) it.next();
        final int d = (int) p[2];
        for (Iterator pt = points(p, ends[k], x, y).iterator(); pt.hasNext();) {
          final int state = ((Integer) pt.next()).intValue() * 4 + (k == 0 ? d : d ^ 1);
          if (k == 0 && p[3] < dist[state]) {
            dist[state] = p[3];
            prev[state] = -1;
            queue.add(new double[] {p[3], state});
          } else if (k == 1) {
            goal[state] = Math.min(goal[state], p[3]);
          }
        }
      }
    }
    final double bend = 4.0 * s;
    while (!queue.isEmpty()) {
      final double[] top = (double[]) queue.poll();
      final int state = (int) top[1];
      if (top[0] > dist[state] || state == n) {
        if (state == n) {
          break;
        }
        continue;
      }
      if (prev[state] != -1 && goal[state] + dist[state] < dist[n]) {
        dist[n] = goal[state] + dist[state];
        prev[n] = state;
        queue.add(new double[] {dist[n], n});
      }
      final int d = state % 4;
      final int i = state / 4 % x.length;
      final int j = state / 4 / x.length;
      for (int d2 = 0; d2 < 4; d2++) {
        final int i2 = i + DX[d2];
        final int j2 = j + DY[d2];
        if (d2 == (d ^ 1) || i2 < 0 || j2 < 0 || i2 >= x.length || j2 >= y.length
            || crossesNode(boxes, x[i], y[j], x[i2], y[j2])) {
          continue;
        }
        final int next = (j2 * x.length + i2) * 4 + d2;
        final double cost = dist[state] + Math.abs(x[i2] - x[i]) + Math.abs(y[j2] - y[j]) + (d2 != d ? bend : 0);
        if (cost < dist[next]) {
          dist[next] = cost;
          prev[next] = state;
          queue.add(new double[] {cost, next});
        }
      }
    }
    if (dist[n] == Double.POSITIVE_INFINITY) {
      return;
    }
    final List path = new ArrayList();
    for (int state = prev[n]; state != -1; state = prev[state]) {
      path.add(0, new PointD(x[state / 4 % x.length], y[state / 4 / x.length]));
    }
    for (int k = path.size() - 2; k > 0; k--) {
      final PointD a = (PointD) path.get(k - 1);
      final PointD c = (PointD) path.get(k + 1);
      if (a.x == c.x || a.y == c.y) {
        path.remove(k);
      }
    }
    g.setPath(e, path);
  }

  /** The ports of an end: {x, y, direction out of the node, cost}, x and y NaN for a whole side. */
  private List ports(final LayoutGraph g, final Edge e, final boolean source) {
    final Node v = source ? e.source() : e.target();
    final DataProvider dp = g.getDataProvider(PortSpec.SIDE_KEY);
    final List result = new ArrayList();
    if (dp != null && dp.get(v) instanceof PortConstraints) {
      for (Iterator it = ((PortConstraints) dp.get(v)).entries(); it.hasNext();) {
        final PortConstraint pc = ((PortConstraints.Entry) it.next()).getConstraint();
        // a strong constraint without a point keeps the end where it is
        final PointD p = pc.getOffset() != null ? PointD.add(g.getCenter(v), pc.getOffset())
            : pc.isStrong() ? (source ? g.getSourcePointAbs(e) : g.getTargetPointAbs(e)) : null;
        for (int d = 0; d < 4; d++) {
          if ((pc.getSideMask() & SIDES[d]) != 0) {
            result.add(new double[] {p == null ? Double.NaN : p.x, p == null ? Double.NaN : p.y, d,
                pc.getWeight() * 4.0 * baseSpacing});
          }
        }
      }
    }
    for (int d = result.isEmpty() ? 0 : 4; d < 4; d++) {
      result.add(new double[] {Double.NaN, Double.NaN, d, 0});
    }
    return result;
  }

  /** The indices of the grid points of a port: its point, or the inner points of its side. */
  private static List points(final double[] port, final RectD r, final double[] x, final double[] y) {
    final List result = new ArrayList();
    if (!Double.isNaN(port[0])) {
      result.add(Arrays.binarySearch(y, port[1]) * x.length + Arrays.binarySearch(x, port[0]));
      return result;
    }
    final int d = (int) port[2];
    final boolean vertical = d < 2;
    final double line = d == 0 ? r.getMaxX() : d == 1 ? r.x : d == 2 ? r.getMaxY() : r.y;
    final double[] along = vertical ? y : x;
    final int fixed = Arrays.binarySearch(vertical ? x : y, line);
    for (int k = 0; k < along.length; k++) {
      if (along[k] > (vertical ? r.y : r.x) && along[k] < (vertical ? r.getMaxY() : r.getMaxX())) {
        result.add(vertical ? k * x.length + fixed : fixed * x.length + k);
      }
    }
    return result;
  }

  /** Whether the axis-parallel segment passes through the inside of one of the boxes. */
  public static boolean crossesNode(final List boxes, final double x1, final double y1, final double x2,
      final double y2) {
    for (Iterator it = boxes.iterator(); it.hasNext();) {
      final RectD r = (RectD) it.next();
      if (Math.min(x1, x2) < r.getMaxX() && Math.max(x1, x2) > r.x && Math.min(y1, y2) < r.getMaxY()
          && Math.max(y1, y2) > r.y) {
        return true;
      }
    }
    return false;
  }

  public static double[] toArray(final TreeSet values) {
    final double[] result = new double[values.size()];
    int i = 0;
    for (Iterator it = values.iterator(); it.hasNext();) {
      result[i++] = ((Double) it.next()).doubleValue();
    }
    return result;
  }

  /** Which edges are routed: 0 all, 2 those the routing key marks, 4 those at selected nodes. */
  public void setEdgeSelection(final byte mode) {
    this.edgeSelection = mode;
  }

  public void setMode(final byte mode) {
    setEdgeSelection(mode);
  }

  public byte getMode() {
    return edgeSelection;
  }

  /** The key of the provider that marks the edges to route in mode 2. */
  public void setRoutingKey(final Object key) {
    this.routingKey = key;
  }

  public void markKey(final Object key) {
    setRoutingKey(key);
  }

  public Object getEdgeKey() {
    return routingKey;
  }

  public Object getSelectedNodesKey() {
    return Layouter.SELECTED_NODES;
  }

  public void setBaseSpacing(final int value) {
    baseSpacing = value;
  }

  public int getBaseSpacing() {
    return baseSpacing;
  }

  public void setMinDistance(final int value) {
    minDistance = value;
  }

  public int getMinDistance() {
    return minDistance;
  }

  public void setGridStep(final int value) {
    gridStep = value;
  }

  public int getGridStep() {
    return gridStep;
  }

  public void setSnapping(final boolean value) {
    snapping = value;
  }

  public boolean isSnapping() {
    return snapping;
  }

  public void setGutterWidth(final double value) {
    gutterWidth = value;
  }

  public double getGutterWidth() {
    return gutterWidth;
  }

  public void setCompactLayout(final boolean value) {
    compactLayout = value;
  }

  public boolean isCompactLayout() {
    return compactLayout;
  }

  public void setOrigin(final int x, final int y) {
    origin.min = x;
    origin.max = y;
  }

  /** The grid origin that tracks are anchored at: its x as the min, its y as the max. */
  public Range getTrackSpacing() {
    return origin;
  }

  /** Dropped: not read by this stand-in. */
  public void setOption(final String key, final Object value) {
  }

  /** Dropped: not read by this stand-in. */
  public void setBoundsEnabled(final boolean value) {
  }

  /** Dropped: not read by this stand-in. */
  public void setAlternating(final boolean value) {
  }

  /** Dropped: not read by this stand-in. */
  public void setActive(final boolean value) {
  }

  /** A pair of values. */
  public static class Range {
    private double min;
    private double max;

    public double getMin() {
      return min;
    }

    public double getMax() {
      return max;
    }
  }
}
