/*
 * Tracks a part's extent and ports while the tree is laid out bottom up. Each decomposition node
 * builds one, unites its children's boxes into it with add, and moves parts with translate, which
 * shifts the box, every listed port, the owned nodes in the graph and the recorded bends together.
 * Ports are shared objects, so moving them through any boxes that list them moves them for all.
 */
package layout.seriesparallel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * The drawing of a part of the graph as its parent sees it: the box it takes, its in-ports (where
 * edges from above enter it) and out-ports (where edges leave it downward), and what it moves when
 * it is translated: its own nodes (the children) and the bends it made. The base offset is how far
 * the boxes have been translated so far; the offset is left to the layouter.
 */
class PortBoxes {
  private final LayoutGraph graph;
  /**
   * Parents add the very PortBox objects of their children to these lists, so a port can be in
   * several lists at once.
   */
  private final List inPorts = new ArrayList();
  private final List outPorts = new ArrayList();
  private final NodeList children = new NodeList();
  private final List bends = new ArrayList();
  /**
   * The bounds start inverted, so the box is empty until the first add; isEmpty tests exactly
   * this.
   */
  private double minX = Double.MAX_VALUE;
  private double minY = Double.MAX_VALUE;
  private double maxX = -Double.MAX_VALUE;
  private double maxY = -Double.MAX_VALUE;
  private double offsetX;
  private double offsetY;
  private double baseOffsetX;
  private double baseOffsetY;

  PortBoxes(LayoutGraph graph) {
    this.graph = graph;
  }

  /** Makes these the boxes of the node alone. */
  void init(Node node, LayoutGraph graph) {
    // The node is taken as a child, so translate moves it.
    children.add(node);
    add(graph.getX(node), graph.getY(node), graph.getX(node) + graph.getWidth(node),
        graph.getY(node) + graph.getHeight(node));
  }

  List getInPorts() {
    return inPorts;
  }

  List getOutPorts() {
    return outPorts;
  }

  /** The bounds of all ports, as they are whenever asked. */
  BoxBounds getBounds() {
    return new BoxBounds(inPorts, outPorts);
  }

  boolean isEmpty() {
    return minX > maxX;
  }

  double getMinX() {
    return minX;
  }

  double getMinY() {
    return minY;
  }

  double getMaxX() {
    return maxX;
  }

  double getMaxY() {
    return maxY;
  }

  /** Widens the box to hold the other one; what the other moves stays its own. */
  void add(PortBoxes other) {
    if (!other.isEmpty()) {
      add(other.minX, other.minY, other.maxX, other.maxY);
    }
  }

  private void add(double x1, double y1, double x2, double y2) {
    minX = Math.min(minX, x1);
    minY = Math.min(minY, y1);
    maxX = Math.max(maxX, x2);
    maxY = Math.max(maxY, y2);
  }

  void grow(double left, double top, double right, double bottom) {
    // Empty boxes stay empty. Example: a box from x 0 to 100, grown by left 5 and right 5, spans
    // -5 to 105.
    if (!isEmpty()) {
      add(minX - left, minY - top, maxX + right, maxY + bottom);
    }
  }

  void addChild(Node node) {
    children.add(node);
  }

  /** The nodes these boxes move. */
  NodeCursor getChildren() {
    return children.nodes();
  }

  /** Adds a bend at the end of the edge's bends; these boxes move it and hold it. */
  void addBend(Edge e, double x, double y) {
    final EdgeLayout l = graph.getLayout(e);
    l.addPoint(x, y);
    // The index of the point just appended is kept with its layout, so translate can find and move
    // it later.
    bends.add(new Object[]{l, Integer.valueOf(l.pointCount() - 1)});
    // The box widens to the single point.
    add(x, y, x, y);
  }

  /** Moves the box, the ports, the nodes and the bends, and adds the move to the base offset. */
  void translate(double dx, double dy) {
    // An empty box stays untouched; ports, nodes and bends move regardless.
    if (!isEmpty()) {
      minX += dx;
      minY += dy;
      maxX += dx;
      maxY += dy;
    }
    for (Iterator it = ports(); it.hasNext(); ) {
      final PortBox p = (PortBox) it.next();
      p.x += dx;
      p.y += dy;
    }
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
      // Child nodes are moved in the graph itself, so the layout is written as the boxes move.
      graph.setLocation(nc.node(), graph.getX(nc.node()) + dx, graph.getY(nc.node()) + dy);
    }
    for (Iterator it = bends.iterator(); it.hasNext(); ) {
      final Object[] bend = (Object[]) it.next();
      final EdgeLayout l = (EdgeLayout) bend[0];
      final int i = ((Integer) bend[1]).intValue();
      l.setPoint(i, l.getPoint(i).x + dx, l.getPoint(i).y + dy);
    }
    // Example: translating by (5, 0) and then by (-2, 3) leaves the base offset at (3, 3).
    baseOffsetX += dx;
    baseOffsetY += dy;
  }

  /** Takes the ports' points from the graph again: the target ends of in-ports, the source ends of out-ports. */
  void update() {
    for (Iterator it = ports(); it.hasNext(); ) {
      final PortBox p = (PortBox) it.next();
      p.moveTo(inPorts.contains(p) ? graph.getTargetPointAbs(p.edge) : graph.getSourcePointAbs(p.edge));
    }
  }

  private Iterator ports() {
    // A fresh list each call joins both port lists, in-ports first.
    final List all = new ArrayList(inPorts);
    all.addAll(outPorts);
    return all.iterator();
  }

  /**
   * The offset is only set and read through these accessors; translate never changes it.
   */
  double getOffsetX() {
    return offsetX;
  }

  double getOffsetY() {
    return offsetY;
  }

  void setOffsetX(double offsetX) {
    this.offsetX = offsetX;
  }

  void setOffsetY(double offsetY) {
    this.offsetY = offsetY;
  }

  double getBaseOffsetX() {
    return baseOffsetX;
  }

  double getBaseOffsetY() {
    return baseOffsetY;
  }

  /** Where an edge crosses the border of a part, keyed by the edge. */
  static class PortBox {
    /**
     * The edge is the port's key, which NodeShifter uses to match ports to edges.
     */
    private final Edge edge;
    private double x;
    private double y;

    PortBox(Edge edge, PointD p) {
      this.edge = edge;
      moveTo(p);
    }

    Object getKey() {
      return edge;
    }

    double getX() {
      return x;
    }

    double getY() {
      return y;
    }

    void moveTo(PointD p) {
      x = p.x;
      y = p.y;
    }
  }

  /** The bounds of the ports of some lists, as they are whenever asked; 0 for none. */
  static class BoxBounds {
    private final List[] lists;

    BoxBounds(List... lists) {
      this.lists = lists;
    }

    /**
     * Example: ports at x 10 and 30 give centre 20; with no ports both bounds read 0, so the
     * centre is 0.
     */
    double getCenterX() {
      return (bound(true, false) + bound(true, true)) / 2;
    }

    double getMinY() {
      return bound(false, false);
    }

    double getMaxY() {
      return bound(false, true);
    }

    private double bound(boolean x, boolean max) {
      double b = max ? -Double.MAX_VALUE : Double.MAX_VALUE;
      for (int i = 0; i < lists.length; i++) {
        for (Iterator it = lists[i].iterator(); it.hasNext(); ) {
          final PortBox p = (PortBox) it.next();
          final double v = x ? p.x : p.y;
          b = max ? Math.max(b, v) : Math.min(b, v);
        }
      }
      // A bound still at its starting extreme means no port was seen, and it reads as 0.
      return Math.abs(b) == Double.MAX_VALUE ? 0 : b;
    }
  }
}
