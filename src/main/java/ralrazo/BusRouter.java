package ralrazo;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.ListCursor;
import dalrarel.graph.base.ListEntry;
import dalrarel.graph.base.MutableDataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.ObjectList;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.ConstantDataProvider;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.NumberComparator;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.graph.util.queue.NodeDegreeQueue;
import dalrarel.graph.algo.ComponentFinder;
import dalrarel.graph.algo.WeightedPaths;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.graph.geom.Boundable;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.GeometryUtil;
import dalrarel.graph.geom.PairUtil;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.PointPath;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.geom.SegmentDef;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public class BusRouter {

  /**
   * Key that is used to access a <code>MutableDataProvider</code> which
   * holds the id of the source end of each <code>Edge</code>.
   */
  public static final Object SOURCE_ID_KEY = "y.layout.router.BusRepresentations.SOURCE_ID_DPKEY";

  /**
   * Key that is used to access a <code>MutableDataProvider</code> which
   * holds the id of the target end of each <code>Edge</code>.
   */
  public static final Object TARGET_ID_KEY = "y.layout.router.BusRepresentations.TARGET_ID_DPKEY";

  /**
   * Builds the edge groups used for bus-style edge routing in a graph.
   * @param graph the graph to partition into edge groups
   * @param selection a selection <code>DataProvider</code> that indicates the
   *   nodes that can be part of edge groups
   * @return an array containing all edge groups of the graph
   */
  public static EdgeList[] buildEdgeGroups(Graph graph, DataProvider selection) {
    List groups = new ObjectList();
    NodeMap visited = graph.createNodeMap();
    //collect edges that do not have a selected endpoint -> 1 Edge groups
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.current();
      // An edge with no selected end forms its own group.
      if (!selection.getBool(e.source()) && !selection.getBool(e.target())) {
        EdgeList group = new EdgeList();
        group.add(e);
        groups.add(group);
      }
    }
    //create edge groups for the remaining edges
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (selection.getBool(nc.current()) && !visited.getBool(nc.current())) {
        EdgeList group = new EdgeList();
        NodeList queue = new NodeList();
        queue.add(nc.current());
        while (!queue.isEmpty()) {
          Node node = queue.pop();
          // A node may be queued more than once before it is visited, so repeated entries are
          // skipped.
          if (visited.getBool(node)) {
            continue;
          }
          visited.setBool(node, true);
          for (EdgeCursor inc = node.edges(); inc.ok(); inc.next()) {
            Node source = inc.current().opposite(node);
            if (!selection.getBool(source)) {
              group.add(inc.current());
            } else if (!visited.getBool(source)) {
              queue.addLast(source);
              group.add(inc.current());
            }
          }
        }
        //add the edge group to the result
        if (!group.isEmpty()) {
          // A selected node without edges yields an empty group, which is left out.
          groups.add(group);
        }
      }
    }
    graph.disposeNodeMap(visited);
    return (EdgeList[]) groups.toArray(new EdgeList[groups.size()]);
  }

  /**
   * Runs bus-style edge routing on the specified graph.
   * @param graph an orthogonal graph
   * @param selection a selection <code>DataProvider</code> that indicates the
   *   nodes that can be part of edge groups
   * @param mapping receives the group information of the resulting edges
   * @return a list containing the resulting edges
   */
  public static EdgeList routeBus(LayoutGraph graph, DataProvider selection, MutableDataProvider mapping) {
    return routeGroups(graph, buildEdgeGroups(graph, selection), selection, ConstantDataProvider.of(Boolean.FALSE), mapping);
  }

  /**
   * Runs bus-style edge routing on the specified edge groups.
   * @param graph an orthogonal graph
   * @param groups the edge groups as returned by {@link #buildEdgeGroups(Graph,DataProvider)}
   * @param selection a selection <code>DataProvider</code> that indicates the
   *   bus nodes, which are removed afterwards
   * @param oneWay a per-edge flag that is stored with each resulting edge
   * @param mapping receives the group information of the resulting edges
   * @return a list containing the resulting edges
   */
  public static EdgeList routeGroups(LayoutGraph graph, EdgeList[] groups, DataProvider selection, DataProvider oneWay, MutableDataProvider mapping) {
    // Without groups, no events are fired and the graph is unchanged.
    if (groups.length == 0) {
      return new EdgeList();
    }
    // The finally block fires the post event even when routing throws, so pre and post events stay
    // paired.
    graph.firePreEvent();
    try {
      return routeGroupsInternal(graph, groups, selection, oneWay, mapping);
    } finally {
      graph.firePostEvent();
    }
  }

  /**
   * sourceMap and targetMap map each joined edge to the edge at its source or target end that
   * PathAssigner uses.
   */
  private static EdgeList routeGroupsInternal(LayoutGraph graph, EdgeList[] groups, DataProvider selection, DataProvider oneWay, MutableDataProvider mapping) {
    DataProvider source = graph.getDataProvider(SOURCE_ID_KEY);
    DataProvider target = graph.getDataProvider(TARGET_ID_KEY);
    MutableDataProvider source2 = null;
    MutableDataProvider target2 = null;
    // Ids are copied only when both providers can be written.
    if (source instanceof MutableDataProvider && target instanceof MutableDataProvider) {
      source2 = (MutableDataProvider) source;
      target2 = (MutableDataProvider) target;
    }
    EdgeMap sourceMap = graph.createEdgeMap();
    EdgeMap targetMap = graph.createEdgeMap();
    ChildOrder ordering = new ChildOrder(graph);
    ordering.start();
    EdgeList edges = new EdgeList();
    NodeList fixed = new NodeList();
    for (int i = 0; i < groups.length; i++) {
      EdgeList group = groups[i];
      Integer key = new Integer(i);
      ordering.startGroup(group);
      if (group.isEmpty()) {
        continue;
      }
      NodeList endpoints = new NodeList();
      NodeList major = new NodeList();
      //split the connected nodes into selected and non-selected nodes
      NodeCursor endPoints = graph.nodes();
      while (endPoints.ok()) {
        Node node = endPoints.current();
        // Nodes without edges are ignored.
        if (node.degree() != 0) {
          if (selection.getBool(node)) {
            endpoints.add(node);
          } else {
            major.add(node);
          }
        }
        endPoints.next();
      }

      //collect selected nodes, they are removed at the end
      fixed.addAll(endpoints);

      //if less than two non-selected nodes remain, do nothing
      if (major.size() < 2) {
        ordering.record(endpoints.nodes());
        continue;
      }

      //if there is only one edge, do nothing
      if (group.size() == 1) {
        Edge only = group.firstEdge();
        edges.add(only);
        // A single edge is kept as it is, with both edge indices 0.
        EdgeGroupInfo record = new EdgeGroupInfo(key, oneWay.getBool(only), new Integer(0), new Integer(0));
        mapping.set(only, record);
        ordering.recordEdge(only);
        continue;
      }

      Node[] endPointArray = major.toNodeArray();
      //collect the edges at each non-selected node
      EdgeList[] endEdges = new EdgeList[endPointArray.length];
      for (int j = 0; j < endPointArray.length; j++) {
        endEdges[j] = new EdgeList(endPointArray[j].edges());
      }

      //connect each pair of edges at different non-selected nodes by a joined edge
      EdgeList result = new EdgeList();
      // Each edge at one non-selected node is paired with each edge at every later non-selected
      // node. With 2, 1 and 1 edges at three nodes this creates 2 + 2 + 1 = 5 joined edges.
      for (int j = 0; j < endPointArray.length; j++) {
        Node endPoint0 = endPointArray[j];
        int e0 = 0;
        for (EdgeCursor ec0 = endEdges[j].edges(); ec0.ok(); ec0.next(), e0++) {
          Edge edge0 = ec0.current();
          // The port is taken from the end of the original edge that lies at this node.
          boolean isSource0 = endPoint0.equals(edge0.source());
          PointD p0;
          if (isSource0) {
            p0 = graph.getSourcePointRel(edge0);
          } else {
            p0 = graph.getTargetPointRel(edge0);
          }
          for (int l = j + 1; l < endPointArray.length; l++) {
            Node endPoint1 = endPointArray[l];
            int e1 = 0;
            for (EdgeCursor ec1 = endEdges[l].edges(); ec1.ok(); ec1.next(), e1++) {
              Edge edge1 = ec1.current();
              boolean isSource1 = endPoint1.equals(edge1.source());
              PointD p1;
              if (isSource1) {
                p1 = graph.getSourcePointRel(edge1);
              } else {
                p1 = graph.getTargetPointRel(edge1);
              }
              //create joined edge
              Edge joined = graph.createEdge(endPoint0, endPoint1);
              graph.setSourcePointRel(joined, p0);
              graph.setTargetPointRel(joined, p1);
              EdgeGroupInfo record
                      = new EdgeGroupInfo(key, oneWay.getBool(edge0) && oneWay.getBool(edge1), new Integer(e0), new Integer(e1));
              mapping.set(joined, record);
              sourceMap.set(joined, edge0);
              targetMap.set(joined, edge1);
              result.add(joined);

              if (source2 != null) {
                // Each end takes the id stored at the end of its original edge that touches the
                // non-selected node.
                Object source0 = isSource0 ? source.get(edge0) : target.get(edge0);
                Object source1 = isSource1 ? source.get(edge1) : target.get(edge1);
                source2.set(joined, source0);
                target2.set(joined, source1);
              }
            }
          }
        }
      }
      edges.addAll(result);
      ordering.record(result);

      //create a copy of the group graph
      EdgeMap nodeMap = graph.createEdgeMap();
      LayoutGraph copy = copyGroupGraph(graph, selection, nodeMap);
      ordering.startGroup(result);
      for (EdgeCursor ec = result.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.current();
        // The maps held original edges so far. From here on they hold the chain edges of the copy
        // that end at those edges' ends.
        sourceMap.set(edge, nodeMap.get(sourceMap.get(edge)));
        targetMap.set(edge, nodeMap.get(targetMap.get(edge)));
      }

      //route the joined edges along the copy
      PathAssigner copier = new PathAssigner();
      // With done false, template edges not on a joined edge's path are not added as detours.
      copier.setDone(false);
      copier.assignPaths(result.edges(), copy, sourceMap, targetMap);

      ordering.record(endpoints.nodes());
      ordering.start();
    }
    ordering.finish();

    //remove selected nodes again
    for (NodeCursor nc = fixed.nodes(); nc.ok(); nc.next()) {
      // Selected nodes are removed after all groups are routed, because copyGroupGraph still needs
      // them.
      graph.removeNode(nc.current());
    }
    //dispose edge maps
    graph.disposeEdgeMap(sourceMap);
    graph.disposeEdgeMap(targetMap);
    //return the list of new edges
    return edges;
  }

  /**
   * Replaces the edges of each bus by a bus-style representation.
   * @param graph the parent graph
   * @param cursor the edges to route
   * @param selection a selection <code>DataProvider</code> used to build the buses
   * @param mapping if not <code>null</code>, receives the bus id of each new edge
   */
  public static void routeEdges(LayoutGraph graph, EdgeCursor cursor, DataProvider selection, MutableDataProvider mapping) {
    graph.firePreEvent();
    try {
      routeEdgesInternal(graph, cursor, selection, mapping);
    } finally {
      graph.firePostEvent();
    }
  }

  private static void routeEdgesInternal(LayoutGraph graph, EdgeCursor edges, DataProvider selection, MutableDataProvider mapping) {
    DataProvider source = graph.getDataProvider(SOURCE_ID_KEY);
    DataProvider target = graph.getDataProvider(TARGET_ID_KEY);
    Map idMapping = null;
    // End point ids are tracked only when both id providers can be written.
    if (source instanceof MutableDataProvider && target instanceof MutableDataProvider) {
      idMapping = new HashMap();
    }
    //assign edges to buses
    BusRouter2.Bus[] busArray = BusRouter2.createBuses(graph, edges, selection);
    Map busEdges = new HashMap();
    // Marks the nodes that existed before routing, so that nodes created during a failed run can
    // be told apart.
    NodeMap isOriginalNode = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      isOriginalNode.setBool(nc.current(), true);
    }
    ChildOrder ordering = new ChildOrder(graph);
    try {
      try {
        for (int i = 0; i < busArray.length; i++) {
          BusRouter2.Bus currentBus = busArray[i];
          // Keys are rounded end points, so they match the bus graph nodes built from rounded
          // paths.
          Map mapping2 = mapPointsToEdges(graph, currentBus.getEdges());
          //build temporary graph that represents the current bus
          BusGraph busGraph = new BusGraph();
          for (EdgeCursor ec = currentBus.getEdges(); ec.ok(); ec.next()) {
            Edge current = ec.current();
            PointD[] path = BusRouter2.roundPath(graph.getPath(current).getPoints());
            busGraph.addPath(path);
            busGraph.addPoint(path[0]);
            busGraph.addPoint(path[path.length - 1]);
            if (idMapping != null) {
              // Paths sharing an end point overwrite each other's id; the last edge wins.
              idMapping.put(path[0], source.get(current));
              idMapping.put(path[path.length - 1], target.get(current));
            }
          }
          ordering.record(currentBus.getEdges());
          busGraph.buildAll();

          //create result edges using a GraphCopier
          GraphCopier copier = new GraphCopier();
          EdgeList result = copier.copy(graph, busGraph.graph, mapping2, idMapping);
          busEdges.put(currentBus.getId(), result);
          if (mapping != null) {
            for (EdgeCursor ec = result.edges(); ec.ok(); ec.next()) {
              mapping.set(ec.current(), currentBus.getId());
            }
          }
        }
        ordering.finish();
        //remove the original edges of all buses
        for (int i = 0; i < busArray.length; i++) {
          for (EdgeCursor ec = busArray[i].getEdges(); ec.ok(); ec.next()) {
            graph.removeEdge(ec.current());
          }
        }
      } catch (IllegalStateException e) {
        //clean up nodes and edges that have been created before the failure
        for (Iterator it = busEdges.values().iterator(); it.hasNext();) {
          EdgeList cands = (EdgeList) it.next();
          for (EdgeCursor cec = cands.edges(); cec.ok(); cec.next()) {
            graph.removeEdge(cec.current());
          }
        }
        // Every node not marked before the run was created by it and is removed again.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          Node cn = nc.current();
          if (!isOriginalNode.getBool(cn)) {
            graph.removeNode(cn);
          }
        }
        ordering.finish();
        // The exception is rethrown after the graph has been restored.
        throw e;
      }
    } finally {
      // Runs on success and on failure, after any cleanup.
      graph.disposeNodeMap(isOriginalNode);
    }
  }

  /**
   * Routes the connector edges of the bus along a tree that is built from the paths
   * of the specified edges and the specified fixed segments.
   * @return the connector edges whose end points are not part of the tree
   */
  static EdgeList routeBusEdges(BusRouter2.Bus bus, EdgeList edges, Collection segments) {
    LayoutGraph graph = bus.getGraph();
    BusGraph busGraph = new BusGraph();
    if (segments != null) {
      for (Iterator it = segments.iterator(); it.hasNext();) {
        SegmentDef segment = (SegmentDef) it.next();
        busGraph.addSegment(segment.getStart(), segment.getEnd(), true);
      }
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      busGraph.addPath(BusRouter2.roundPath(graph.getPath(ec.current()).getPoints()));
    }
    for (EdgeCursor ec = bus.getEdges(); ec.ok(); ec.next()) {
      Edge edge = ec.current();
      busGraph.addPoint(bus.getStartRecord(edge).getLocation());
      busGraph.addPoint(bus.getEndRecord(edge).getLocation());
    }
    busGraph.buildAll();
    EdgeMap sourceMap = graph.createEdgeMap();
    EdgeMap targetMap = graph.createEdgeMap();
    EdgeList unassigned = new EdgeList();
    EdgeList assigned = new EdgeList();
    for (EdgeCursor ec = bus.getEdges(); ec.ok(); ec.next()) {
      Edge edge = ec.current();
      // Points are looked up after buildAll, so ends whose node was pruned or merged away are not
      // found.
      Node sourceNode = (Node) busGraph.pointNodes.get(bus.getStartRecord(edge).getLocation());
      Node targetNode = (Node) busGraph.pointNodes.get(bus.getEndRecord(edge).getLocation());
      // Connectors whose ends have no node with an edge in the bus tree are returned, not routed.
      if (sourceNode == null || sourceNode.getEdge() == null || targetNode == null || targetNode.getEdge() == null) {
        unassigned.add(edge);
      } else {
        assigned.add(edge);
        sourceMap.set(edge, sourceNode.getEdge());
        targetMap.set(edge, targetNode.getEdge());
      }
    }
    PathAssigner assigner = new PathAssigner();
    // Detours along unused template edges are added only when the bus has no fixed segments.
    assigner.setDone(segments == null || segments.isEmpty());
    assigner.assignPaths(assigned.edges(), busGraph.graph, sourceMap, targetMap);
    graph.disposeEdgeMap(sourceMap);
    graph.disposeEdgeMap(targetMap);
    return unassigned;
  }

  /**
   * Maps the rounded end points of the specified edges to their end nodes.
   */
  private static Map mapPointsToEdges(LayoutGraph graph, EdgeCursor edges) {
    Map map = new HashMap();
    // The cursor may already have been moved, so it is reset first.
    edges.toFirst();
    for (; edges.ok(); edges.next()) {
      Edge edge = edges.current();
      // Edges sharing a rounded end point overwrite each other; the last edge wins.
      map.put(BusRouter2.roundPoint(graph.getSourcePointAbs(edge)), edge.source());
      map.put(BusRouter2.roundPoint(graph.getTargetPointAbs(edge)), edge.target());
    }
    return map;
  }

  /**
   * Creates a copy of the graph in which the path of each edge is a chain of edges.
   * Selected nodes are copied, other edge ends and bends become small nodes.
   * For an edge with a non-selected end, the chain edge at that end is stored
   * in <code>edgeMap</code>; a chain edge at a non-selected source is reversed.
   */
  private static LayoutGraph copyGroupGraph(LayoutGraph graph, DataProvider selection, MutableDataProvider edgeMap) {
    LayoutGraph copy = new GraphBase();
    NodeMap copies = graph.createNodeMap();
    // Every end node and bend node of the copy is 10 by 10.
    Dimension2D size = new Dimension2D(10.0, 10.0);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.current();
      if (selection.getBool(node)) {
        Node nodeCopy = copy.createNode();
        copy.setSize(nodeCopy, graph.getSize(node));
        copy.setLocation(nodeCopy, graph.getLocation(node));
        copies.set(node, nodeCopy);
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.current();
      Node sourceCopy;
      if (selection.getBool(edge.source())) {
        sourceCopy = (Node) copies.get(edge.source());
      } else {
        // Each edge end gets its own node, even when several edges share the original end node.
        sourceCopy = copy.createNode();
        copy.setSize(sourceCopy, size);
        copy.setCenter(sourceCopy, BusRouter2.roundPoint(graph.getSourcePointAbs(edge)));
      }
      Node targetCopy;
      if (selection.getBool(edge.target())) {
        targetCopy = (Node) copies.get(edge.target());
      } else {
        targetCopy = copy.createNode();
        copy.setSize(targetCopy, size);
        copy.setCenter(targetCopy, BusRouter2.roundPoint(graph.getTargetPointAbs(edge)));
      }
      PointD[] points = graph.getPath(edge).getPoints();
      EdgeList chain = new EdgeList();
      Node prev = sourceCopy;
      // Each inner bend becomes a node, so a path of 4 points yields 2 bend nodes and 3 chain
      // edges.
      for (int i = 1; i < points.length - 1; i++) {
        Node bend = copy.createNode();
        copy.setSize(bend, size);
        copy.setCenter(bend, BusRouter2.roundPoint(points[i]));
        chain.add(copy.createEdge(prev, bend));
        prev = bend;
      }
      chain.add(copy.createEdge(prev, targetCopy));
      if (!selection.getBool(edge.source())) {
        // Reversing the first chain edge makes its target the copy of the source end. Every edge
        // stored in edgeMap therefore ends at the edge's end node, which is what
        // PathAssigner.routeEdge reads via target().
        Edge first = chain.firstEdge();
        copy.reverseEdge(first);
        edgeMap.set(edge, first);
      } else if (!selection.getBool(edge.target())) {
        edgeMap.set(edge, chain.lastEdge());
      }
    }
    return copy;
  }

  /**
   * Returns the two points ordered by the coordinate chosen by the orientation. On a tie p1 comes
   * first.
   */
  private static PointD[] orderPoints(PointD p0, PointD p1, boolean horizontal) {
    return BusRouter2.coordinate(p0, horizontal) < BusRouter2.coordinate(p1, horizontal) ? new PointD[]{p0, p1} : new PointD[] {p1, p0};
  }

  /**
   * Instance cannot be instantiated.
   */
  private BusRouter() {
  }

  /**
   * Weight map that stores values in a delegate and returns them inverted
   * relative to the maximum stored value, shifted by an offset.
   */
  private static class ShiftedDoubleMap implements NodeIdIndex {
    private double maxValue;
    private final NodeIdIndex delegate;
    private final double offset;
    
    private ShiftedDoubleMap(NodeIdIndex delegate, double offset) {
      this.delegate = delegate;
      this.offset = offset;
      this.maxValue = -Double.MAX_VALUE;
    }

    public NodeIdIndex getDelegate() {
      return delegate;
    }

    public void set(Object key, Object value) {
      // Values that are not Double are ignored.
      if (value instanceof Double) {
        setDouble(key, ((Double) value).doubleValue());
      }
    }

    public void setInt(Object key, int value) {
      throw new UnsupportedOperationException();
    }
    
    public void setBool(Object key, boolean value) {
      throw new UnsupportedOperationException();
    }

    public void setDouble(Object key, double value) {
      delegate.setDouble(key, value);
      // Only finite values raise the maximum, so NaN markers do not shift the other weights.
      if (!Double.isInfinite(value) && !Double.isNaN(value) && value > maxValue) {
        maxValue = value;
      }
    }


    public Object get(Object key) {
      return new Double(getDouble(key)); 
    }

    public int getInt(Object key) {
      throw new UnsupportedOperationException();
    }
    
    public boolean getBool(Object key) {
      throw new UnsupportedOperationException();
    }
    
    public double getDouble(Object key) {
      double original = delegate.getDouble(key);
      // NaN and infinite values, used for fixed edges, read as 0. That is below the minimum of
      // offset that every other value gets.
      if (Double.isNaN(original) || Double.isInfinite(original)) {
        return 0;
      }
      // Larger stored values give smaller weights. With offset 1 and chain lengths 100 and 40, the
      // 100 chain weighs 1 and the 40 chain weighs 61.
      return offset + Math.max(maxValue - original, 0);
    }

    public Object getRaw(Object key) {
      return delegate.get(key);
    }

    public double getRawDouble(Object key) {
      return delegate.getDouble(key); 
    }
    
  }

  /**
   * Wraps an edge with a two-point path together with its segment and bounds.
   */
  private static class EdgeCandidate implements Boundable {
    private final Edge e;
    private final Segment segment;
    private final RectD bounds;
    private final Set pathPoints;

    /**
     * Creates a new edge candidate.
     * @param e an edge whose path consists of two points
     */
    EdgeCandidate(Edge e) {
      PointD[] path = BusRouter2.roundPath(((LayoutGraph) e.graph()).getPath(e).getPoints());
      // Only straight two-point edges can be split; sweep builds no other kind.
      if (path.length != 2) {
        throw new IllegalArgumentException("Edge path length must be equal to 2.");
      }

      //sort the path along its segment
      Arrays.sort(path);
      this.e = e;
      this.segment = new Segment(path[0].x, path[0].y, path[1].x, path[1].y);
      this.bounds = new RectD(path[0].x, path[0].y, path[1].x - path[0].x, path[1].y - path[0].y);
      this.pathPoints = new HashSet();
    }

    public RectD getBounds() {
      return bounds;
    }

    /**
     * Returns the segment of this edge candidate.
     */
    Segment getSegment() {
      return segment;
    }

    /**
     * Returns the edge represented by this instance.
     */
    Edge getEdge() {
      return e;
    }

    /**
     * Indicates that the edge candidate must be split at the specified point.
     */
    void addPoint(PointD p) {
      pathPoints.add(p);
    }

    /**
     * Returns the sorted end points of the edge plus all
     * points that have been added via <code>addPoint()</code>. 
     * @see EdgeCandidate#addPoint(PointD)
     */
    ObjectList getPathPoints() {
      // The set removes duplicate split points. The end points are re-read from the edge's current
      // path.
      ObjectList list = new ObjectList(pathPoints);
      PointD[] path = BusRouter2.roundPath(((LayoutGraph) e.graph()).getPath(e).getPoints());
      if (!pathPoints.contains(path[0])) {
        list.add(path[0]);
      }
      if (!pathPoints.contains(path[path.length - 1])) {
        list.add(path[path.length - 1]);
      }
      Collections.sort(list);
      return list;
    }

  }

  /**
   * Used to represent a single sweep event.
   */
  private static class SweepEvent implements Comparable {
    /**
     * These values set the order of events that share a coordinate. compareTo relies on START <
     * POINT < END.
     */
    private static final int START = 0;
    private static final int POINT = 1;
    private static final int END = 2;
    private final int type;
    private final PointD point;
    private final PointD other;
    private final boolean horizontal;
    private final boolean fixed;

    /**
     * Creates a sweep event at a single point.
     */
    private SweepEvent(PointD point, boolean horizontal) {
      this(point, null, POINT, horizontal, false);
    }

    /**
     * Creates a sweep event of the specified type.
     */
    private SweepEvent(PointD point, PointD other, int type, boolean horizontal, boolean fixed) {
      this.other = other;
      this.type = type;
      this.point = point;
      this.horizontal = horizontal;
      this.fixed = fixed;
    }

    /**
     * Returns the type of this event.
     */
    private int getType() {
      return type;
    }

    /**
     * Returns the coordinate that will be used to sort the events
     * during the sweep.
     */
    private double getCoord() {
      return BusRouter2.coordinate(point, horizontal);
    }

    /**
     * Returns the geometric location of this event.
     */
    private PointD getPoint() {
      return point;
    }

    private boolean isHorizontal() {
      return horizontal;
    }

    /**
     * Returns <code>true</code> if the segment of this event is fixed.
     */
    public boolean isFixed() {
      return fixed;
    }

    /**
     * Events with equal coordinates sort START, then POINT, then END. For segments 0..5 and 5..9
     * on one line, the second opens at 5 before the first closes, so the level goes 1, 2, 1 and
     * both form one chain from 0 to 9.
     */
    public int compareTo(Object o) {
      SweepEvent other = (SweepEvent) o;
      //sort by coordinate, then by type
      int coordDiff = BusRouter2.compareDouble(getCoord(), other.getCoord());
      if (coordDiff == 0) {
        return NumberComparator.compare(getType(), other.getType());
      } else {
        return coordDiff;
      }
    }

    public String toString() {
      return "SweepEvent [" + typeName(type)
              + ", horizontal=" + horizontal
              + ", fixed=" + fixed
              + ", " + point + ']';
    }

    private static String typeName(int type) {
      switch (type) {
        case START:
          return "START";
        case POINT:
          return "POINT";
        case END:
          return "END";
      }
      return "NONE";
    }

  }

  /**
   * Contains the bus representation.
   */
  static class BusGraph {

    /** The new graph instance that will hold the bus representation. */
    private final LayoutGraph graph;
    /** Map points to graph nodes. */
    private final Map pointNodes;
    /** Horizontal sweep events by their y value. */
    private final Map horizontalEvents;
    /** Vertical sweep events by their x value. */
    private final Map verticalEvents;
    /** Map that indicates whether an edge is a fixed edge. */
    private final EdgeMap fixedEdges;
    /** Points that must be kept as nodes. */
    private final Set fixedPoints;

    /**
     * Creates an empty bus graph.
     */
    BusGraph() {
      graph = new GraphBase();
      pointNodes = new HashMap();
      horizontalEvents = new HashMap();
      verticalEvents = new HashMap();
      fixedEdges = DataProviderFactory.createEdgeMap();
      fixedPoints = new HashSet();
    }

    /**
     * Sweeps the events and builds the edges of the graph.
     */
    void sweep() {
      //the edges are horizontal or vertical so we have to process them separately
      for (Iterator it = horizontalEvents.values().iterator(); it.hasNext();) {
        List horizontal = (List) it.next();
        sweepEvents(horizontal);
      }
      for (Iterator it = verticalEvents.values().iterator(); it.hasNext();) {
        List vertical = (List) it.next();
        sweepEvents(vertical);
      }
      // Merging runs after both sweeps so that horizontal and vertical edges are split where they
      // cross.
      mergeEdges();
      removeDegreeTwo();
    }

    void buildAll() {
      // Order matters: computeTree removes edges, which may leave isolated nodes for removeLeaves.
      // joinSingleEdge must run before orientTree, which needs a root of degree above one.
      sweep();
      computeTree();
      removeLeaves();
      joinSingleEdge();
      pruneNodes();
      orientTree(1, null);
    }

    /**
     * Returns the LayoutGraph instance containing the bus representation.
     */
    LayoutGraph getGraph() {
      return graph;
    }

    /**
     * Points added here are kept as nodes by removeDegreeTwo, pruneNodes and computeTree.
     */
    void addPoint(PointD p) {
      fixedPoints.add(p);
    }

    /**
     * Adds the specified path to the graph.
     * @param path the path
     */
    void addPath(PointD[] path) {
      if (path.length < 1) {
        return;
      }
      PointD prev = path[0];
      for (int i = 1; i < path.length; ++i) {
        PointD next = path[i];
        addSegment(prev, next);
        prev = next;
      }
    }

    /**
     * Adds a single segment to the graph.
     */
    void addSegment(PointD source, PointD target) {
      addSegment(source, target, false);
    }

    /**
     * Adds a single segment to the graph.
     */
    void addSegment(PointD source, PointD target, boolean fixed) {
      boolean horizontal = BusRouter2.almostEqual(source.getY(), target.getY());
      boolean vertical = BusRouter2.almostEqual(source.getX(), target.getX());
      // A segment of zero length adds nothing.
      if (horizontal && vertical) {
        return;
      }
      if (!horizontal && !vertical) {
        // routeEdgesInternal catches this exception to undo a partial run.
        throw new IllegalStateException("Segment is not orthogonal: " + source + " " + target);
      }

      //first order the events along the segment
      PointD[] events = orderPoints(source, target, (horizontal));

      //add a point event for each point
      addEvent(new SweepEvent(events[0], !horizontal));
      addEvent(new SweepEvent(events[1], !horizontal));

      //add start and end event
      //start is on the start point, end on the end point
      addEvent(new SweepEvent(events[0], events[1], SweepEvent.START, horizontal, fixed));
      addEvent(new SweepEvent(events[1], events[0], SweepEvent.END, horizontal, fixed));
    }

    /**
     * Inserts the specific event into the event lists.
     */
    private void addEvent(SweepEvent event) {
      List list;
      // Segments share an event list only when their line coordinate is equal as a Double.
      Double key = new Double(event.isHorizontal() ? event.getPoint().getY() : event.getPoint().getX());
      if (event.isHorizontal()) {
        if (!horizontalEvents.containsKey(key)) {
          list = new ObjectList();
          horizontalEvents.put(key, list);
        } else {
          list = (List) horizontalEvents.get(key);
        }
        list.add(event);
        return;
      }
      if (!verticalEvents.containsKey(key)) {
        list = new ObjectList();
        verticalEvents.put(key, list);
      } else {
        list = (List) verticalEvents.get(key);
      }
      list.add(event);
    }

    /**
     * Collects the horizontal and the vertical edge chains of the graph.
     */
    private List collectEvents() {
      List list = new ObjectList();
      list.addAll(collectChains(true));
      list.addAll(collectChains(false));
      return list;
    }

    List collectChains(boolean horizontal) {
      List chains = new ObjectList();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // Sorting the centers makes chain building start from the smallest point.
        chains.add(graph.getCenter(nc.current()));
      }
      Collections.sort(chains);

      List result = new ObjectList();
      NodeMap visited = graph.createNodeMap();
      for (Iterator it = chains.iterator(); it.hasNext();) {
        PointD chain = (PointD) it.next();
        Node node = nodeFor(chain);
        // Nodes on an already built chain start no new chain.
        if (visited.getBool(node)) {
          continue;
        }
        BusRouter2.BusChain batch = BusRouter2.BusChain.buildChain(graph, node, horizontal);
        if (batch.getEdges().isEmpty()) {
          continue;
        }
        result.add(batch);
        for (EdgeCursor ec = batch.getEdges().edges(); ec.ok(); ec.next()) {
          visited.setBool(ec.current().source(), true);
          visited.setBool(ec.current().target(), true);
        }
      }
      graph.disposeNodeMap(visited);
      return result;
    }

    /**
     * Builds an edge-chain for the specified sorted point list.
     */
    private Edge[] buildEdges(List points) {
      if (points.size() < 2) {
        return new Edge[0];
      }
      List result = new ObjectList();
      Node prev = null;
      for (Iterator it = points.iterator(); it.hasNext();) {
        PointD current = (PointD) it.next();
        Node next = nodeFor(current);
        // Consecutive points that map to the same node create no edge, so the chain has no
        // self-loops.
        if (prev != null && !next.equals(prev)) {
          //create an edge
          Edge e = graph.createEdge(prev, next);
          result.add(e);
        }
        if (prev == null || !next.equals(prev)) {
          prev = next;
        }
      }
      return (Edge[]) result.toArray(new Edge[result.size()]);
    }

    /**
     * Returns a node representing the specified point.
     * If the point is not yet represented by a node, a new is node is created.
     */
    private Node nodeFor(PointD point) {
      // Lookup relies on PointD equality; equal points always share one node.
      if (pointNodes.containsKey(point)) {
        return (Node) pointNodes.get(point);
      }
      //create a new node
      Node target = graph.createNode();
      graph.setSize(target, 10.0, 10.0);
      graph.setCenter(target, point.getX(), point.getY());
      pointNodes.put(point, target);
      return target;
    }

    /**
     * Sweeps the specified events and creates the edge-chains.
     */
    private void sweepEvents(List events) {
      // Events must be sorted by coordinate and type before the level counting below is valid.
      Collections.sort(events);
      int level = 0;
      int fixLevel = 0;
      ObjectList points = new ObjectList();
      ObjectList fixed = new ObjectList();
      for (Iterator it = events.iterator(); it.hasNext();) {
        SweepEvent event = (SweepEvent) it.next();
        int type = event.getType();
        switch (type) {
          case SweepEvent.START: {
            if (event.isFixed()) {
              ++fixLevel;
            }
            // A START at the point the chain already ends on adds no point. It only ORs its fixed
            // state into that point's flag.
            if (points.isEmpty() || !event.getPoint().equals(points.last())) {
              points.add(event.getPoint());
              fixed.add(fixLevel > 0 ? Boolean.TRUE : Boolean.FALSE);
            } else {
              Boolean flag = (Boolean) fixed.last();
              fixed.lastEntry().setValue(flag.booleanValue() || fixLevel > 0 ? Boolean.TRUE : Boolean.FALSE);
            }
            ++level;
            break;
          }
          case SweepEvent.END: {
            if (points.isEmpty() || !event.getPoint().equals(points.last())) {
              points.add(event.getPoint());
              fixed.add(fixLevel > 0 ? Boolean.TRUE : Boolean.FALSE);
            }
            // create edges for the event-chain at level 0  
            if (--level == 0) {
              Edge[] chain = buildEdges(points);
              int er = 0;
              // fixed[i] is the flag of the edge that starts at points[i]. buildEdges may return
              // fewer edges than points when points share a node, so the loop stops at the chain
              // length.
              for (ListCursor jc = fixed.cursor(); jc.ok(); jc.next()) {
                if (er >= chain.length) {
                  break;
                }
                Boolean flag = (Boolean) jc.current();
                fixedEdges.setBool(chain[er], flag.booleanValue());
                ++er;
              }
              points.clear();
              fixed.clear();
            } else if (level < 0) {
              // An END without an open segment means the event list is unbalanced.
              throw new IllegalStateException("Event list contains too many end events.");
            }
            // fixLevel drops only after the end point has been added, so that point still gets the
            // flag of the ending segment.
            if (event.isFixed()) {
              --fixLevel;
            }
            break;
          }
          default: {
            //point events only extend an open chain
            if (!points.isEmpty() && !event.getPoint().equals(points.last())) {
              points.add(event.getPoint());
              fixed.add(fixLevel > 0 ? Boolean.TRUE : Boolean.FALSE);
            }
          }
        }
      }
      // A START that is never closed leaves the level above zero.
      if (level > 0) {
        throw new IllegalStateException("Event list contains too many start events.");
      }
    }

    /**
     * Splits edges at the points where they meet other edges.
     */
    private void mergeEdges() {
      ObjectList candidates = new ObjectList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        candidates.add(new EdgeCandidate(ec.current()));
      }
      PairUtil.visitPairs(candidates, new PairUtil.PairVisitor() {
        public void visit(Object p1, Object p2) {
          EdgeCandidate ec1 = (EdgeCandidate) p1;
          EdgeCandidate ec2 = (EdgeCandidate) p2;
          // Each intersection point is added to both edges so they are split at the same node.
          Point2D result = BusRouter2.intersect(ec1.getSegment(), ec2.getSegment(), true);
          if (result != null) {
            PointD ip = new PointD(result.getX(), result.getY());
            ec1.addPoint(ip);
            ec2.addPoint(ip);
          }
        }
      });
      for (ListCursor lc = candidates.cursor(); lc.ok(); lc.next()) {
        EdgeCandidate ec = (EdgeCandidate) lc.current();
        ObjectList points = ec.getPathPoints();
        if (points.size() > 2) {
          Edge[] edges = buildEdges(points);
          if (fixedEdges.getBool(ec.getEdge())) {
            for (int i = 0; i < edges.length; ++i) {
              fixedEdges.setBool(edges[i], true);
            }
          }
          // The original edge is moved onto the first piece and the duplicate first piece is
          // removed, so the original keeps its identity and fixed flag. Splitting 0..10 at 4 and 7
          // leaves edges 0-4 (the original), 4-7 and 7-10.
          graph.changeEdge(ec.getEdge(), edges[0].source(), edges[0].target());
          graph.removeEdge(edges[0]);
        }
      }
    }

    /**
     * Removes nodes of degree two that lie between their neighbors.
     */
    private void removeDegreeTwo() {
      //store the nodes of the graph and iterate over that list
      //which is not influenced by any modifying operations
      NodeList nodes = new NodeList(graph.nodes());
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        Node n = nc.current();
        if (n.degree() == 2 && !fixedPoints.contains(graph.getCenter(n))) {
          EdgeList incoming = new EdgeList(n.edges());
          Edge e1 = incoming.firstEdge();
          Edge e2 = incoming.lastEdge();
          // Only nodes that lie between their two neighbors are removed. A node at a bend of the
          // path is kept.
          if (GeometryUtil.isBetween(graph.getCenter(e1.opposite(n)), graph.getCenter(e2.opposite(n)), graph.getCenter(n))) {
            //join two edges to a single one
            if (e1.source().equals(n)) {
              graph.changeEdge(e1, incoming.lastEdge().opposite(n), e1.target());
            } else {
              graph.changeEdge(e1, e1.source(), incoming.lastEdge().opposite(n));
            }
            //remove redundant nodes and edges
            graph.removeEdge(e2);
            // Only n is removed, so later entries of the snapshot are still in the graph.
            graph.removeNode(n); 
            pointNodes.remove(BusRouter2.roundPoint(graph.getCenter(n)));
          }
        }
      }

    }


    /**
     * Removes isolated nodes.
     */
    private void removeLeaves() {
      //store the nodes of the graph and iterate over that list
      //which is not influenced by any modifying operations
      NodeList leaf = new NodeList();
      NodeList nodes = new NodeList(graph.nodes());
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        Node n = nc.current();
        if (n.degree() == 0) {
          leaf.add(n);
        }
      }
      for (NodeCursor nc = leaf.nodes(); nc.ok(); nc.next()) {
        Node n = nc.current();
        graph.removeNode(n);
      }
    }

    /**
     * findRoot accepts only a node of degree above one. A tree of a single edge has none, so that
     * edge is split by a new node at its midpoint.
     */
    private void joinSingleEdge() {
      if (graph.edgeCount() > 1) {
        return;
      }
      Edge e = graph.firstEdge();
      graph.removeEdge(e);
      Node center = graph.createNode();
      graph.setCenter(center, PointD.center(graph.getCenter(e.source()), graph.getCenter(e.target())));
      graph.createEdge(center, e.source());
      graph.createEdge(center, e.target());
    }

    /**
     * Repeatedly removes non-fixed nodes of degree one or less.
     */
    private void pruneNodes() {
      NodeDegreeQueue dq = new NodeDegreeQueue(graph);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.current();
        if (!fixedPoints.contains(BusRouter2.roundPoint(graph.getCenter(n)))) {
          dq.add(n, n.degree());
        }
      }

      NodeList removed = new NodeList();
      while (!dq.isEmpty()) {
        // Only nodes of degree one or less are taken, so removal stops as soon as every remaining
        // queued node has two or more neighbors. Fixed points are never queued and never removed.
        if (dq.minDegree() > 1) {
          break;
        }
        Node n = dq.pollMin();
        for (NodeCursor nc = n.neighbors(); nc.ok(); nc.next()) {
          Node neighbor = nc.current();
          // Neighbors outside the queue, such as fixed points, are not tracked.
          if (dq.contains(neighbor)) {
            dq.setDegree(neighbor, dq.getDegree(neighbor) - 1);
          }
        }
        removed.add(n);
      }
      // Nodes are removed only after the queue is drained, so n.neighbors() still sees the nodes
      // polled earlier.
      for (NodeCursor nc = removed.nodes(); nc.ok(); nc.next()) {
        Node n = nc.current();
        graph.removeNode(n);
      }
    }

    /**
     * Returns a map whose delegate edge map must be disposed by the caller.
     */
    private ShiftedDoubleMap createWeights(boolean useFixed) {
      ShiftedDoubleMap result = new ShiftedDoubleMap(graph.createEdgeMap(), 1.0);
      for (Iterator it = collectEvents().iterator(); it.hasNext();) {
        BusRouter2.BusChain batch = (BusRouter2.BusChain) it.next();
        for (EdgeCursor ec = batch.getEdges().edges(); ec.ok(); ec.next()) {
          if (useFixed && fixedEdges.getBool(ec.current())) {
            // Fixed edges get NaN and thus weight 0, so they are cheaper than any chain edge.
            result.setDouble(ec.current(), Double.NaN);
          } else {
            // Every edge of a chain gets the length of its whole chain, so edges on long straight
            // runs are cheaper.
            result.setDouble(ec.current(), batch.getLength());
          }
        }
      }
      return result;
    }

    /**
     * Reduces the graph to a minimum spanning tree and removes
     * the dangling non-fixed paths that are left behind.
     */
    private void computeTree() {
      ShiftedDoubleMap weights = createWeights(true);
      // Fixed edges carry the lowest weight and long chains a low weight, so the tree favors them.
      EdgeList edges = WeightedPaths.spanningTree(graph, weights);
      EdgeMap marks = graph.createEdgeMap();
      BusRouter2.markEdges(marks, edges);
      EdgeList toRemove = new EdgeList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (!marks.getBool(ec.current())) {
          toRemove.add(ec.current());
        }
      }

      // After each removal, an end that is left with a single edge and is not a fixed point has
      // that edge queued too, so dangling non-fixed paths are peeled back to the tree. Fixed
      // points stop the peeling.
      while (!toRemove.isEmpty()) {
        Edge remove = toRemove.pollLast();
        graph.removeEdge(remove);
        Node[] incident = new Node[] {remove.source(), remove.target()};
        for (int j = 0; j < incident.length; ++j) {
          Node inzid = incident[j];
          if (inzid.degree() == 1 && !fixedPoints.contains(graph.getCenter(inzid))) {
            toRemove.addLast(inzid.getEdge() != null ? inzid.getEdge() : inzid.anyEdge());
          }
        }
      }

      graph.disposeEdgeMap((EdgeMap) weights.getDelegate());
    }
    
    /**
     * Writes tree membership and edge costs to the debug info data provider.
     */
    private void addCosts() {
      ShiftedDoubleMap weights = createWeights(true);
      EdgeList tree = WeightedPaths.spanningTree(graph, weights);
      EdgeMap treeEdges = graph.createEdgeMap();
      BusRouter2.markEdges(treeEdges, tree);
      NodeMap treeDegree = graph.createNodeMap();
      for (EdgeCursor ec = tree.edges(); ec.ok(); ec.next()) {
        Edge e = ec.current();
        treeDegree.setInt(e.source(), treeDegree.getInt(e.source()) + 1);
        treeDegree.setInt(e.target(), treeDegree.getInt(e.target()) + 1);
      }
      NodeList leaves = new NodeList();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.current();
        int deg = treeDegree.getInt(n);
        if (deg == 1) {
          if (n.degree() > 1) {
            leaves.add(n);
          }
        }
      }
      while (!leaves.isEmpty()) {
        Node leaf = leaves.pop();
        Edge l0 = null;
        for (EdgeCursor inz = leaf.edges(); inz.ok(); inz.next()) {
          l0 = inz.current();
          if (treeEdges.getBool(l0)) {
            break;
          }
        }
        if (l0 == null) {
          throw new IllegalStateException("Node without MST edge found: " + l0);
        }
        treeEdges.setBool(l0, false);
        Node opp = l0.opposite(leaf);
        treeDegree.setInt(opp, treeDegree.getInt(opp) - 1);
        if (treeDegree.getInt(opp) == 1) {
          leaves.addLast(opp);
        }
      }

      NodeIdIndex labels = (NodeIdIndex) graph.getDataProvider("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e0 = ec.current();
        String info = labels.get(e0) == null ? "" : labels.get(e0) + " ";
        if (treeEdges.getBool(e0)) {
          info += "tree ";
        }
        labels.set(e0, info + "cost=" + weights.getDouble(e0));
      }
      graph.disposeNodeMap(treeDegree);
      graph.disposeEdgeMap((EdgeMap) weights.getDelegate());
      graph.disposeEdgeMap(treeEdges);
    }
    
    /**
     * Orients each edge of the tree from a root node to the leaves.
     */
    private void orientTree(int height, Edge parent) {
      // parent is null only for the root call. Recursion depth grows with the depth of the tree.
      Node start = parent == null ? findRoot() : parent.target();
      EdgeList incident = new EdgeList(start.incidentEdges());
      for (EdgeCursor ec = incident.edges(); ec.ok(); ec.next()) {
        if (!ec.current().equals(parent) && ec.current().target().equals(start)) {
          graph.reverseEdge(ec.current());
        }
      }
      for (EdgeCursor ec = start.outEdges(); ec.ok(); ec.next()) {
        orientTree(height + 1, ec.current());
      }
    }

    /**
     * Returns the last non-fixed node of degree above one in node order, or null if there is none.
     */
    private Node findRoot() {
      Node root = null;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.current();
        if (n.degree() > 1 && !fixedPoints.contains(graph.getCenter(n))) {
          root = n;
        }
      }
      return root;
    }
 
  }

  /**
   * A list accompanied by a map to check for containment.
   */
  private static class PendingNodes {
    final Map entries;
    final ObjectList order;

    PendingNodes() {
      entries = new HashMap();
      order = new ObjectList();
    }

    void clear() {
      entries.clear();
      order.clear();
    }

    /**
     * New entries go to the front, so iteration returns the most recently added entry first.
     * Duplicates are ignored so that remove stays consistent with the map.
     */
    void add(Object obj) {
      if (!entries.containsKey(obj)) {
        ListEntry entry = order.addFirst(obj);
        entries.put(obj, entry);
      }
    }

    void remove(Object obj) {
      if (entries.containsKey(obj)) {
        ListEntry entry = (ListEntry) entries.remove(obj);
        order.removeEntry(entry);
      }
    }

    Iterator iterator() {
      return order.iterator();
    }

    boolean isEmpty() {
      return entries.isEmpty();
    }

  }

  /**
   * Routes edges along a template tree and can attach the unused template edges as detours to
   * paths already routed.
   */
  static class PathAssigner {

    /** The graph that contains the edges to route. */
    private LayoutGraph graph;

    /** The template graph along which the edges are routed. */
    private LayoutGraph targetGraph;

    /** Marks the leaves of the template graph. */
    private DataProvider levelNodes;
    /** Map points to labeled template nodes. */
    private Map nodeByCenter;
    /** Map path points to routed edges. */
    private Map edgeByCenter;

    /** The template edges that are not yet used. */
    private PendingNodes pendingEdges;

    /** Stores the level for each labeled node. */
    private NodeMap levels;

    /** The edges that could not be routed. */
    private EdgeList unroutable;

    private boolean done = true;

    /** The parent edge for each node of the template. */
    private NodeMap parentEdges;
    /** The template edge at the source of each edge. */
    private DataProvider sourceEdges;
    /** The template edge at the target of each edge. */
    private DataProvider targetEdges;

    boolean isDone() {
      return done;
    }

    void setDone(boolean done) {
      this.done = done;
    }

    EdgeList getRoot() {
      return unroutable;
    }

    void assignPaths(EdgeCursor source, LayoutGraph target, DataProvider sourceEdges, DataProvider targetEdges) {
      if (source.size() == 0) {
        return;
      }
      source.toFirst();
      // The routed graph is taken from the first edge, so all edges must belong to that graph.
      if (!(source.current().graph() instanceof LayoutGraph)) {
        throw new IllegalStateException("Edges must be part of a LayoutGraph.");
      }
      graph = (LayoutGraph) source.current().graph();
      this.targetGraph = target;
      this.sourceEdges = sourceEdges;
      this.targetEdges = targetEdges;
      init();
      markLevels();
      for (EdgeCursor ec = target.edges(); ec.ok(); ec.next()) {
        pendingEdges.add(ec.current());
      }
      source.toFirst();
      for (; source.ok(); source.next()) {
        routeEdge(source.current());
      }
      DataProvider edgeLevels = buildLevelMap(target, edgeByCenter);
      // Left-over template edges are attached as detours only when done is true. With done false
      // they stay unused.
      while (done && !pendingEdges.isEmpty()) {
        Edge next = (Edge) pendingEdges.iterator().next();
        routeAlongTemplate(next, edgeByCenter, edgeLevels);
      }
      release();
    }

    /**
     * Maps each edge of the specified graph to the edge that leads to its parent component.
     */
    private DataProvider buildLevelMap(LayoutGraph g, Map targetEdges) {
      EdgeMap result = DataProviderFactory.createEdgeMap();
      NodeMap levels = DataProviderFactory.createNodeMap();
      // If no template node lies on a routed path, the map stays empty and routeAlongTemplate
      // drops unconnected edges.
      Node start = findNodeInMap(g, targetEdges);
      if (start == null) {
        return result;
      }

      NodeList[] forest = ComponentFinder.find(g, new NodeList(start), false, levels);
      // Entries from index 1 on are mapped. Each child edge of a node maps to that node's edge
      // toward a lower level.
      for (int i = 1; i < forest.length; ++i) {
        for (NodeCursor nc = forest[i].nodes(); nc.ok(); nc.next()) {
          Node n = nc.current();
          Edge parent = findParentEdge(n, levels);
          if (parent == null) {
            continue;
          }
          EdgeList children = childEdges(n, levels);
          for (EdgeCursor ec = children.edges(); ec.ok(); ec.next()) {
            result.set(ec.current(), parent);
          }
        }
      }

      return result;
    }

    /**
     * Looks for a node of the specified graph whose center is contained in this mapping.
     */
    private static Node findNodeInMap(LayoutGraph g, Map targetEdges) {
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node n = nc.current();
        if (targetEdges.containsKey(g.getCenter(n))) {
          return n;
        }
      }
      return null;
    }

    /**
     * Returns the first incident edge toward a lower level, or null at a lowest node.
     */
    private static Edge findParentEdge(Node n, DataProvider levels) {
      int level = levels.getInt(n);
      for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
        Edge inc = ec.current();
        if (levels.getInt(inc.opposite(n)) < level) {
          return inc;
        }
      }
      return null;
    }

    /**
     * Collects the incident edges that lead to a higher level.
     */
    private static EdgeList childEdges(Node n, DataProvider levels) {
      EdgeList result = new EdgeList();
      int level = levels.getInt(n);
      for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
        Edge inc = ec.current();
        if (levels.getInt(inc.opposite(n)) > level) {
          result.add(inc);
        }
      }
      return result;
    }

    /**
     * Initializes the state of the <code>PathAssigner</code>.
     */
    private void init() {
      parentEdges = targetGraph.createNodeMap();
      levels = targetGraph.createNodeMap();
      nodeByCenter = new HashMap();
      edgeByCenter = new HashMap();
      pendingEdges = new PendingNodes();
      unroutable = new EdgeList();
      levelNodes = new ObjectDataProvider() {
        public Object get(Object dataHolder) {
          return getBool(dataHolder) ? Boolean.TRUE : Boolean.FALSE;
        }

        public boolean getBool(Object dataHolder) {
          if (!(dataHolder instanceof Node)) {
            return false;
          }
          // Leaves of the template are the nodes of degree exactly one.
          return ((Node) dataHolder).degree() == 1;
        }
        
      };
    }

    /**
     * Disposes registered NodeMaps.
     */
    private void release() {
      targetGraph.disposeNodeMap(levels);
      targetGraph.disposeNodeMap(parentEdges);
      pendingEdges = null;
      edgeByCenter = null;
      sourceEdges = null;
      targetEdges = null;
      targetGraph = null;
    }

    /**
     * Tries to route the specified edge along the template graph.
     * Edges that cannot be routed are collected.
     */
    private void routeEdge(Edge source) {
      try {
        // The template edges in sourceEdges and targetEdges must have their target at the
        // respective end node, as copyGroupGraph and the bus tree lookups arrange.
        Node start = ((Edge) sourceEdges.get(source)).target();
        Node end = ((Edge) targetEdges.get(source)).target();
        ObjectList result;
        // Both ends at one template node give an out-and-back path along that node's edge.
        if (start.equals(end)) {
          result = singleEdgePath(start);
        } else {
          result = pathBetween(start, end);
        }
        graph.setPath(source, result);
        // Shared points are overwritten, so a point maps to the last edge routed through it.
        for (ListCursor lc = result.cursor(); lc.ok(); lc.next()) {
          PointD center = (PointD) lc.current();
          edgeByCenter.put(center, source);
        }
      } catch (IllegalStateException e) {
        // The path of an unroutable edge is left unchanged.
        unroutable.add(source);
      }
    }

    /**
     * Adds the far end of the given template edge as a detour to the path of
     * an already routed edge that passes its other end.
     */
    private void routeAlongTemplate(Edge newEdge, Map targetEdges, DataProvider levels) {
      if (!targetEdges.containsKey(targetGraph.getCenter(newEdge.source()))
              && !targetEdges.containsKey(targetGraph.getCenter(newEdge.target()))) {
        //recursively route the template edge for this edge
        Edge neighbor = (Edge) levels.get(newEdge);
        if (neighbor != null) {
          routeAlongTemplate(neighbor, targetEdges, levels);
          routeAlongTemplate(newEdge, targetEdges, levels);
          return;
        }
        // With no known end and no edge to route first, the template edge is dropped.
        pendingEdges.remove(newEdge);
        return;
      }
      PointD other;
      PointD pending;
      if (targetEdges.containsKey(targetGraph.getCenter(newEdge.source()))) {
        other = targetGraph.getCenter(newEdge.source());
        pending = targetGraph.getCenter(newEdge.target());
      } else {
        other = targetGraph.getCenter(newEdge.target());
        pending = targetGraph.getCenter(newEdge.source());
      }
      Edge prerouted = (Edge) targetEdges.get(other);
      // The pending point now counts as part of the routed edge, so later template edges can
      // attach at it.
      targetEdges.put(pending, prerouted);
      //remove the pending edge from the list
      pendingEdges.remove(newEdge);
      //route it along this edge
      PointD[] path = BusRouter2.roundPath(graph.getPath(prerouted).getPoints());
      // The known point appears twice so the path goes out to the pending point and back. For path
      // A,B,C with known point B the result is A,B,P,B,C, two points longer.
      PointD[] newPath = new PointD[path.length + 2];
      int i = 0;
      //copy up to the known point
      PointD othr = BusRouter2.roundPoint(other);
      // The rounded known point must occur in the rounded path; the scan has no other bound.
      while (!path[i].equals(othr)) {
        newPath[i] = path[i];
        ++i;
      }
      newPath[i] = othr;
      newPath[i + 1] = pending;
      //copy rest
      for (; i < path.length; ++i) {
        newPath[i + 2] = path[i];
      }
      graph.setPath(prerouted, new PointPath(newPath));
    }

    /**
     * Creates a path that leads from the specified node to its neighbor and back.
     */
    private ObjectList singleEdgePath(Node start) {
      // Goes to the source of start's edge and back, consuming that template edge.
      ObjectList path = new ObjectList();
      path.add(targetGraph.getCenter(start));
      path.add(targetGraph.getCenter(start.getEdge().source()));
      path.add(targetGraph.getCenter(start.getEdge().source()));
      path.add(targetGraph.getCenter(start));
      pendingEdges.remove(start.getEdge());
      return path;
    }

    /**
     * Returns the points of a path that connects start and end in the template graph.
     */
    private ObjectList pathBetween(Node start, Node end) {
      int startLevel = levels.getInt(start);
      int endLevel = levels.getInt(end);
      // Level 0 means markLevels never reached the node. routeEdge catches the exception and
      // records the edge as unroutable.
      if (startLevel == 0 || endLevel == 0) {
        throw new IllegalStateException("Reached level '0' which is not used in the template graph.");
      }
      // Each step moves the end with the higher level along its parent edge to a node one level
      // lower, consuming that template edge. From levels 3 and 1 the start climbs twice and then
      // meets the end.
      if (endLevel < startLevel) {
        Edge e = (Edge) parentEdges.get(start);
        pendingEdges.remove(e);
        ObjectList result = pathBetween(e.opposite(start), end);
        result.addFirst(targetGraph.getCenter(start));
        return result;
      }
      if (startLevel < endLevel) {
        Edge e = (Edge) parentEdges.get(end);
        pendingEdges.remove(e);
        ObjectList result = pathBetween(start, e.opposite(end));
        result.addLast(targetGraph.getCenter(end));
        return result;
      }
      // The two climbs have met at a common node.
      if (start.equals(end)) {
        ObjectList result = new ObjectList();
        result.add(targetGraph.getCenter(start));
        return result;
      }
      Edge e1 = (Edge) parentEdges.get(start);
      pendingEdges.remove(e1);
      Edge e2 = (Edge) parentEdges.get(end);
      pendingEdges.remove(e2);
      ObjectList result = pathBetween(e1.opposite(start), e2.opposite(end));
      result.addFirst(targetGraph.getCenter(start));
      result.addLast(targetGraph.getCenter(end));
      return result;
    }

    /**
     * Assigns levels to the nodes of the template graph by a breadth-first
     * search from each unlabeled leaf.
     */
    private void markLevels() {
      NodeList leaves = new NodeList();
      for (NodeCursor nc = targetGraph.nodes(); nc.ok(); nc.next()) {
        Node leaf = nc.current();
        if (levels.getInt(leaf) > 0) {
          continue;
        }
        if (!levelNodes.getBool(leaf)) {
          continue;
        }
        // Each search starts at an unlabeled leaf with level 1. A node keeps the level of the
        // first search that reaches it, so a leaf labeled by an earlier search starts no search of
        // its own.
        levels.setInt(leaf, 1);
        nodeByCenter.put(targetGraph.getCenter(leaf), leaf);
        leaves.addLast(leaf);
        while (!leaves.isEmpty()) {
          Node actual = leaves.pop();
          int next = levels.getInt(actual) + 1;
          for (EdgeCursor ec = actual.edges(); ec.ok(); ec.next()) {
            Edge e1 = ec.current();
            Node opp = e1.opposite(actual);
            // Only unlabeled nodes are taken, so each node gets exactly one parent edge.
            if (levels.getInt(opp) == 0) {
              parentEdges.set(opp, e1);
              levels.setInt(opp, next);
              nodeByCenter.put(targetGraph.getCenter(opp), opp);
              //the search stops at other leaves
              if (!levelNodes.getBool(opp)) {
                leaves.addLast(opp);
              }
            }
          }
        }
      }
    }

  }

  /**
   * Copies a bus graph into the original graph, binding bus leaves at known end points to the
   * original nodes.
   */
  private static class GraphCopier {

    private LayoutGraph targetGraph;
    private LayoutGraph sourceGraph;
    private Map nodeMap;
    private final Map cache = new HashMap();
    private NodeMap sourceNodeFlags;
    private NodeIdIndex nodeWeights;
    private EdgeList copiedEdges;

    private void init(LayoutGraph targetGraph, LayoutGraph sourceGraph, Map nodeMap) {
      this.targetGraph = targetGraph;
      this.sourceGraph = sourceGraph;
      this.nodeMap = nodeMap;
      copiedEdges = new EdgeList();
      this.sourceNodeFlags = targetGraph.createNodeMap();
      nodeWeights = null;
    }

    /**
     * copiedEdges is kept so the returned list stays valid. init prepares the next run.
     */
    private void reset() {
      cache.clear();
      targetGraph.disposeNodeMap(sourceNodeFlags);
      nodeWeights = null;
      targetGraph = null;
      sourceGraph = null;
      nodeMap = null;
    }

    /**
     * Copies the edges of the source graph into the target graph.
     * @return the edges created in the target graph
     */
    EdgeList copy(LayoutGraph targetGraph, LayoutGraph sourceGraph, Map nodeMap, Map knownPoints) {
      init(targetGraph, sourceGraph, nodeMap);
      MutableDataProvider source = null;
      MutableDataProvider target = null;
      if (targetGraph.getDataProvider(SOURCE_ID_KEY) instanceof MutableDataProvider
              && targetGraph.getDataProvider(TARGET_ID_KEY) instanceof MutableDataProvider) {
        source = (MutableDataProvider) targetGraph.getDataProvider(SOURCE_ID_KEY);
        target = (MutableDataProvider) targetGraph.getDataProvider(TARGET_ID_KEY);
      }
      for (EdgeCursor ec = sourceGraph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.current();
        Node newSource = copyNode(e.source());
        Node newTarget = copyNode(e.target());
        Edge copy = targetGraph.createEdge(newSource, newTarget);
        copiedEdges.add(copy);
        // The flag is set only on original nodes reached through nodeMap. Only those edges get an
        // absolute port at the point and an id from knownPoints.
        if (sourceNodeFlags.getBool(newSource)) {
          PointD p = sourceGraph.getCenter(e.source());
          targetGraph.setSourcePointAbs(copy, p);
          if (knownPoints != null && source != null) {
            source.set(copy, knownPoints.get(p));
          }
        }
        if (sourceNodeFlags.getBool(newTarget)) {
          PointD p = sourceGraph.getCenter(e.target());
          targetGraph.setTargetPointAbs(copy, p);
          if (knownPoints != null && target != null) {
            target.set(copy, knownPoints.get(p));
          }
        }
      }
      reset();
      return copiedEdges;
    }

    private Node copyNode(Node source) {
      PointD point = sourceGraph.getCenter(source);
      // Points not bound to an original node get new nodes, shared through the cache.
      if (nodeMap == null || !nodeMap.containsKey(point)) {
        return createTargetNode(source);
      } else {
        //a leaf at a known point is replaced by the known node
        if (source.degree() == 1) {
          Node fn = (Node) nodeMap.get(point);
          sourceNodeFlags.setBool(fn, true);
          return fn;
        } else {
          // The cache makes all edges at this inner point share one node, so only one dummy edge
          // is created per point.
          if (cache.containsKey(point)) {
            return (Node) cache.get(point);
          }
          Node result = createTargetNode(source);
          Node mapped = (Node) nodeMap.get(point);
          // The inner bus node is linked to the original node by a dummy edge whose target port
          // lies at the known point. The dummy edge is returned with the copied edges.
          Edge dummy = targetGraph.createEdge(result, mapped);
          targetGraph.setTargetPointAbs(dummy, point);
          copiedEdges.add(dummy);
          return result;
        }
      }
    }

    /**
     * Creates a corresponding target node for the specified source node.
     */
    private Node createTargetNode(Node source) {
      PointD point = sourceGraph.getCenter(source);
      // Equal centers map to one node, so bus nodes at the same point merge.
      if (cache.containsKey(point)) {
        return (Node) cache.get(point);
      }
      Node target = targetGraph.createNode();
      targetGraph.setCenter(target, point);
      cache.put(point, target);
      return target;
    }

  }

}
