/*
 * Keeps the edge labeler's bookkeeping in two node sets (label nodes and placed nodes) and a
 * listener list, and reads all geometry from the wrapped LayoutGraph's path lists. getDirection
 * and getDirectionSymbol work only from the first two path points. splitEdge builds a chain of new
 * nodes and edges and tells the listeners while the old edge still exists; only then does it
 * remove the old edge. Marking a node as a label node and marking it as placed are independent,
 * and nothing here takes a node out of either set.
 */
package dalrarel.orthogonal.labeling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dalrarel.core.layout.routing.EdgeLabelListener;
import dalrarel.core.layout.routing.LabelHost;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * An orthogonal drawing as the edge labeler works on it, and the host of its label nodes: it
 * gives each edge's direction from the edge's first segment and splits edges through new nodes
 * on that segment. It reverses no edge.
 */
public class LayoutSettings implements LabelHost {
  public static boolean FLAG;

  private final LayoutGraph graph;
  private final List listeners = new ArrayList();
  /**
   * Membership follows the node's equals and hashCode, so a node marked twice is kept once.
   */
  private final Set labelNodes = new HashSet();
  private final Set placedNodes = new HashSet();

  public LayoutSettings(LayoutGraph graph) {
    this.graph = graph;
  }

  public Graph getGraph() {
    return graph;
  }

  public void addListener(EdgeLabelListener listener) {
    listeners.add(listener);
  }

  public void removeListener(EdgeLabelListener listener) {
    listeners.remove(listener);
  }

  /** No edge is left alone. */
  public boolean isExcluded(Edge edge) {
    return false;
  }

  public void markLabelNode(Node node) {
    labelNodes.add(node);
  }

  public boolean isLabelNode(Node node) {
    return labelNodes.contains(node);
  }

  /** Marks the label node as placed. */
  public void markPlaced(Node node) {
    placedNodes.add(node);
  }

  public boolean isPlaced(Node node) {
    return placedNodes.contains(node);
  }

  public boolean isReversed(Edge edge) {
    return false;
  }

  /** The edge an edge stands for: itself, as no edge is reversed. */
  public Edge getOriginal(Edge edge) {
    return edge;
  }

  /** The direction of the edge's first segment: east or west when it is at least as wide as high. */
  public PortConstraint getDirection(Edge edge) {
    // The path must have at least two points, because path.get(1) throws on a shorter list.
    final List path = graph.getPathList(edge);
    final PointD p = (PointD) path.get(0);
    final PointD q = (PointD) path.get(1);
    // Ties count as horizontal. A segment from (0,0) to (3,3) gives EAST, and so does a
    // zero-length segment, since q.x >= p.x holds.
    if (Math.abs(q.x - p.x) >= Math.abs(q.y - p.y)) {
      return q.x >= p.x ? PortConstraint.EAST : PortConstraint.WEST;
    }
    // Only a strictly larger y gives SOUTH: (0,0) to (1,5) is SOUTH, while (0,5) to (1,0) is
    // NORTH.
    return q.y > p.y ? PortConstraint.SOUTH : PortConstraint.NORTH;
  }

  /** The direction as a symbol: ">" east, "<" west, "^" north, "_" south. */
  public String getDirectionSymbol(Edge edge) {
    // The array is indexed by ordinal, so its order must match PortConstraint's declaration order
    // NORTH, EAST, SOUTH, WEST. Reordering the enum would give the wrong symbols.
    return new String[]{"^", ">", "_", "<"}[getDirection(edge).ordinal()];
  }

  /**
   * Replaces the edge by count + 1 edges through count new nodes, spread evenly over its first
   * segment; the last new edge keeps the bends. The listeners learn of it while the old edge is
   * still there, and the new nodes stay centered on the segment whatever size they are given.
   */
  public void splitEdge(Edge edge, int count) {
    final List path = graph.getPathList(edge);
    final PointD p = (PointD) path.get(0);
    final PointD q = (PointD) path.get(1);
    // With count 0 the loop is skipped, and a single new edge from source to target takes over the
    // ports and bends. A negative count makes the Node array allocation throw.
    final Edge[] newEdges = new Edge[count + 1];
    final Node[] nodes = new Node[count];
    final PointD[] centers = new PointD[count];
    Node from = edge.source();
    for (int i = 0; i < count; i++) {
      nodes[i] = graph.createNode();
      // Node i sits at fraction (i + 1) / (count + 1) of the first segment. For count 2 on (0,0)
      // to (30,0), the centers are (10,0) and (20,0).
      centers[i] = new PointD(p.x + (q.x - p.x) * (i + 1) / (count + 1), p.y + (q.y - p.y) * (i + 1) / (count + 1));
      // At size zero the node's center coincides with the computed point on the segment.
      graph.setSize(nodes[i], 0, 0);
      graph.setCenter(nodes[i], centers[i]);
      // Each new edge starts where the previous one ended, so the chain runs source, node 0, ...,
      // node count-1, target.
      newEdges[i] = graph.createEdge(from, nodes[i]);
      from = nodes[i];
    }
    newEdges[count] = graph.createEdge(from, edge.target());
    // Only the first new edge takes the old source port, and only the last takes the old target
    // port. The edges in between keep whatever ports the graph gives new edges.
    graph.setSourcePointRel(newEdges[0], graph.getSourcePointRel(edge));
    graph.setTargetPointRel(newEdges[count], graph.getTargetPointRel(edge));
    // All the old bends go to the last new edge, because every split point lies on the first
    // segment, before any bend.
    graph.setPoints(newEdges[count], graph.getPointList(edge));
    // Listeners run before removeEdge, so they can still read the old edge next to its
    // replacements.
    for (int i = 0; i < listeners.size(); i++) {
      ((EdgeLabelListener) listeners.get(i)).onEdgeSplit(edge, newEdges);
    }
    graph.removeEdge(edge);
    // A listener may resize the new nodes, so the saved centers are set again afterwards to put
    // the nodes back on their segment points.
    for (int i = 0; i < count; i++) {
      graph.setCenter(nodes[i], centers[i]);
    }
  }
}
