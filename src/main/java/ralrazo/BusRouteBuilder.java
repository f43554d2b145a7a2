package ralrazo;

import static dalrarel.layout.mapping.PortSides.atOffset;
import static dalrarel.layout.mapping.PortSides.ofSide;
import static ralrazo.BusRouter2.applyResult;
import static ralrazo.BusRouter2.compareDouble;
import static ralrazo.BusRouter2.coordinate;
import static ralrazo.BusRouter2.intersect;
import static ralrazo.BusRouter2.roundPoint;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Comparator;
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
import dalrarel.graph.base.EdgeListCell;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.NumberComparator;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.graph.algo.WeightedPaths;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.PolyLine;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.CoreLayouterHolder;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.PortSides;
import dalrarel.layout.mapping.PortSpec;
import ralrazo.BusRouter2.NodeRecord;

/**
 * Bus topology builder.
 */
class BusRouteBuilder {
  /**
   * Core layout algorithm that is run to route the backbone and channel edges.
   */
  private final CoreLayouterHolder coreLayouter;

  /**
   * Mapping from the reference nodes to their bus ends.
   */
  private Map requestByNode;

  /**
   * Data provider key that marks the edges the orthogonal edge router has to route.
   */
  private static final String BACKBONE_KEY =
    "y.layout.router.SingleBusRouter.BACKBONE_SUBGRAPH_DPKEY";

  /**
   * The edge router found in the chain of core layouters.
   * Used for routing the backbone edges and the channels between the reference nodes.
   */
  private final OrthogonalEdgeRouter orthogonalRouter;

  /**
   * The minimum number of bus nodes a reference node has to serve to keep its backbone edges.
   */
  private int threshold;

  /**
   * The cost of every bend point.
   */
  private double bendCost;

  /**
   * Additional cost for backbone edges whose bus end forces a bend.
   */
  private double penaltyCost;


  double getBendCost() {
    return bendCost;
  }


  void setBendCost(final double bendCost) {
    this.bendCost = bendCost;
  }


  int getThreshold() {
    return threshold;
  }


  void setThreshold(final int threshold) {
    this.threshold = threshold;
  }


  double getPenaltyCost() {
    return penaltyCost;
  }


  void setPenaltyCost(final double penaltyCost) {
    this.penaltyCost = penaltyCost;
  }


  BusRouteBuilder(final CoreLayouterHolder coreLayouter) {
    this.coreLayouter = coreLayouter;
    this.orthogonalRouter = findOrthogonalRouter(coreLayouter);
    if (orthogonalRouter == null) {
      throw new IllegalArgumentException("No OrthogonalEdgeRouter set as core layouter.");
    }
  }

  /**
   * Main routing method. Routes all edges of the given bus around the existing graph.
   * @return the nodes inserted at the end points of the edges of the bus ends.
   * @param ends describes the edges to route.
   */
  NodeList route(final BusRouter2.Bus bus, final List ends) {
    orthogonalRouter.setActive(false);
    final LayoutGraph graph = bus.getGraph();

    // Initialize the node to BusEnd mapping.
    requestByNode = new HashMap();

    // Nodes without an ID use themselves as ID.
    final DataProvider oldNodeID = graph.getDataProvider(LayoutDataKeys.NODE_ID_KEY);
    // Only installed when an ID provider exists; nodes whose ID is null use the node itself.
    if (oldNodeID != null) {
      final ObjectDataProvider idProvider = new ObjectDataProvider() {
        @Override
        public Object get(final Object dataHolder) {
          final Object id = oldNodeID.get(dataHolder);
          return id != null ? id : dataHolder;
        }
      };
      graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, idProvider);
    }

    final DataProvider oldSide = graph.getDataProvider(PortSpec.SIDE_KEY);
    final NodeMap sideDP = bus.getNodeInfo();
    graph.addDataProvider(PortSpec.SIDE_KEY, sideDP);
    // Each port candidate allows this many ports, enough for every bus node and every bus end.
    final int portCount = bus.getMovableRecords().size() + ends.size();
    for (final Iterator it = ends.iterator(); it.hasNext();) {
      final BusEnd end = (BusEnd) it.next();
      requestByNode.put(end.node(), end);
      sideDP.set(end.node(), createPortSpec(end, portCount));
    }

    // Mapping from the backbone edges to their EdgeData.
    final EdgeMap backboneEdgeInfo = graph.createEdgeMap();
    layoutBackbone(bus, ends, backboneEdgeInfo);
    layoutChannel(graph, ends);
    // The wrapper is needed only while the core layouter runs, so the previous provider is put
    // back here.
    if (oldNodeID != null) {
      graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, oldNodeID);
    }
    // The side map belongs to the bus and outlives this call, so its entries are cleared instead
    // of the map being disposed.
    for (final Iterator it = ends.iterator(); it.hasNext();) {
      sideDP.set(((BusEnd) it.next()).node(), null);
    }
    graph.removeDataProvider(PortSpec.SIDE_KEY);
    if (oldSide != null) {
      graph.addDataProvider(PortSpec.SIDE_KEY, oldSide);
    }

    // Align the edge ends at the coordinates of the bus ends.
    alignPaths(graph, ends, backboneEdgeInfo);
    graph.disposeEdgeMap(backboneEdgeInfo);

    // Replace each bus end node by nodes at the end points of its edges.
    return insertBendNodes(graph, ends);
  }

  /**
   * Finds a backbone and routes its geometry.
   */
  private void layoutBackbone(final BusRouter2.Bus bus, final List ends,
      final EdgeMap edgeDataMap) {
    // Without bus ends there are no reference nodes, so nothing is routed.
    if (ends.size() == 0) {
      return;
    }
    
    final LayoutGraph graph = bus.getGraph();

    // Register the alternatives of the bus nodes for the backbone edges.
    final DataProvider oldKey = graph.getDataProvider(PortSides.EDGE_ALTERNATIVES_KEY);
    final EdgeMap backboneCandidate = graph.createEdgeMap();
    graph.addDataProvider(PortSides.EDGE_ALTERNATIVES_KEY, backboneCandidate);

    final NodeMap backboneRank = graph.createNodeMap();
    final EdgeMap backboneCandidates = graph.createEdgeMap();
    final EdgeList backbone = new EdgeList();
    final NodeList refNodes = new NodeList();
    int i = 0;
    for (final Iterator it = ends.iterator(); it.hasNext(); ++i) {
      final Node refNode = ((BusEnd) it.next()).node();
      // The first bus end gets the highest rank, e.g. three ends get ranks 3, 2 and 1. The edge
      // comparator prefers higher ranks on equal cost.
      backboneRank.setInt(refNode, ends.size() - i);
      refNodes.add(refNode);
    }
    for (final Iterator it = bus.getMovableRecords().iterator(); it.hasNext();) {
      final NodeRecord nInfo = (NodeRecord) it.next();
      for (NodeCursor it2 = refNodes.cursor(); it2.ok(); it2.next()) {
        final Node refNode = it2.node();
        final Edge e = graph.createEdge(refNode, nInfo.getNode());
        backbone.add(e);
        edgeDataMap.set(e, new EdgeData(e, nInfo, backboneRank.getInt(refNode)));
        backboneCandidates.setBool(e, true);
        backboneCandidate.set(e, nInfo.getAlternatives());
      }
    }
    orthogonalRouter.setMode((byte) 2);
    orthogonalRouter.markKey(BACKBONE_KEY);
    graph.addDataProvider(BACKBONE_KEY, backboneCandidates);

    final ChildOrder childOrder = new ChildOrder(graph);
    childOrder.begin(refNodes.cursor());

    // Run the orthogonal edge router once per reference node to route the backbone edges.
    for (final NodeCursor nc = refNodes.cursor(); nc.ok(); nc.next()) {
      final Node refNode = nc.node();
      // The core layouter runs once per reference node, each time with only that node pinned.
      childOrder.pin(refNode, true);
      coreLayouter.doLayout(graph);
      childOrder.release(refNode);
    }
    childOrder.finish();

    // The previous alternatives provider is restored after the temporary maps are disposed.
    graph.disposeEdgeMap(backboneCandidates);
    graph.disposeEdgeMap(backboneCandidate);
    graph.removeDataProvider(BACKBONE_KEY);
    graph.removeDataProvider(PortSides.EDGE_ALTERNATIVES_KEY);
    if (oldKey != null) {
      graph.addDataProvider(PortSides.EDGE_ALTERNATIVES_KEY, oldKey);
    }

    // Determine path costs of all edges of the backbone.
    for (EdgeCursor ec = backbone.cursor(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      ((EdgeData) edgeDataMap.get(e)).cost = edgeCost(graph, e, false);
    }

    // Sort the backbone edges by cost and rank.
    final Comparator backboneEdgeComparator = new Comparator() {
      public int compare(final Object o, final Object o1) {
        final EdgeData d = (EdgeData) edgeDataMap.get(o);
        final EdgeData d2 = (EdgeData) edgeDataMap.get(o1);
        final int costCmp = compareDouble(d.cost, d2.cost);
        if (costCmp != 0) {
          return costCmp;
        }
        // On equal cost, the edge with the higher rank comes first.
        return NumberComparator.compare(d2.rank, d.rank);
      }
    };
    for (final Iterator it = bus.getMovableRecords().iterator(); it.hasNext();) {
      final NodeRecord nInfo = (NodeRecord) it.next();
      nInfo.sortEdges(backboneEdgeComparator);
      // Update the list cells after sorting.
      for (EdgeListCell cell = nInfo.getEndList().firstCell(); cell != null; cell = cell.next()) {
        ((EdgeData) edgeDataMap.get(cell.edge())).listNode = cell;
      }
    }
    
    // Collect for each reference node the bus nodes whose last edge starts there.
    final NodeMap backboneBestNode = graph.createNodeMap();
    for (final Iterator it = bus.getMovableRecords().iterator(); it.hasNext();) {
      final NodeRecord nInfo = (NodeRecord) it.next();
      final Node n = nInfo.getLastEdge().source();
      Set busNodes = (Set) backboneBestNode.get(n);
      if (busNodes == null) {
        busNodes = new HashSet();
        backboneBestNode.set(n, busNodes);
      }
      busNodes.add(nInfo.getNode());
    }
    
    // Sort backbone node by their cost counted in number of incident bus nodes
    final Comparator backboneNodeComparator = new Comparator() {
      public int compare(final Object o1, final Object o2) {
        final Set busNodes1 = (Set) backboneBestNode.get(o1);
        final Set busNodes2 = (Set) backboneBestNode.get(o2);
        
        final int cost;
        if (busNodes1 == null && busNodes2 == null) {
          cost = 0;
        } else if (busNodes1 == null || busNodes2 == null) {
          // A reference node that serves no bus nodes sorts before all others, so it is removed
          // first.
          return busNodes1 == null ? -1 : 1;
        } else {
          cost = NumberComparator.compare(busNodes1.size(), busNodes2.size());
        }
        
        if (cost != 0) {
          return cost;
        }
        // Ties are broken by rank.
        return NumberComparator.compare(backboneRank.getInt(o1), backboneRank.getInt(o2));
      }
    };
    refNodes.sort(backboneNodeComparator);
    // At least one reference node always stays. Every bus node was given an edge from every
    // reference node, so each keeps at least one backbone edge even if no node reaches the
    // threshold.
    while (refNodes.size() > 1) {
      final Node n = refNodes.first();
      final Set busNodes = (Set) backboneBestNode.get(n);
      // Stop as soon as the cheapest reference node serves at least threshold bus nodes.
      if (!(busNodes == null || busNodes.size() < threshold)) {
        break;
      }
      
      refNodes.removeFirst();
      
      if (busNodes != null) {
        busNodes.clear();
      }
      
      for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        final EdgeData edgeData = (EdgeData) edgeDataMap.get(e);
        // Read before detach, because detach removes the edge from the record's end list.
        final boolean wasLastEdge = e.equals(edgeData.bus.getLastEdge());
        graph.removeEdge(e);
        edgeData.detach();
        if (wasLastEdge) {
          final Node newSource = edgeData.bus.getLastEdge().source();
          Set busNodeSet = (Set) backboneBestNode.get(newSource);
          if (busNodeSet == null) {
            busNodeSet = new HashSet();
            backboneBestNode.set(newSource, busNodeSet);
          }
          busNodeSet.add(edgeData.bus.getNode());
        }
      }
      refNodes.sort(backboneNodeComparator);
    }
    
    // Resolve bus nodes whose last edges end at the same point.
    final Map targetPoint2NodeRecord = new HashMap();
    for (final Iterator it = bus.getMovableRecords().iterator(); it.hasNext();) {
      final NodeRecord nInfo = (NodeRecord) it.next();
      // Rounding makes nearly equal floating point targets map to the same key.
      final PointD target = roundPoint(graph.getTargetPointAbs(nInfo.getLastEdge()));
      if (targetPoint2NodeRecord.containsKey(target)) {
        separateEdgePair(graph, new NodeRecord[] {
            (NodeRecord) targetPoint2NodeRecord.get(target), nInfo
          }, targetPoint2NodeRecord, edgeDataMap);
      } else {
        targetPoint2NodeRecord.put(target, nInfo);
      }
    }
    
    graph.disposeNodeMap(backboneRank);
    graph.disposeNodeMap(backboneBestNode);
    
    // Move each bus node to the target of its last end edge and remove its other end edges.
    for (final Iterator it = bus.getMovableRecords().iterator(); it.hasNext();) {
      final NodeRecord nInfo = (NodeRecord) it.next();
      // The bus node moves to the rounded target of the last edge of its end list, which stays, so
      // the bus reaches the node there; the other end edges are removed.
      nInfo.setLocation(roundPoint(graph.getTargetPointAbs(nInfo.getEndList().last())));
      for (final EdgeCursor edgeCur = nInfo.getEndEdges(); edgeCur.ok(); edgeCur.next()) {
        if (edgeCur.edge() != nInfo.getLastEdge()) {
          graph.removeEdge(edgeCur.edge());
        }
      }
    }
    
    // Remove reference nodes that have no edges left.
    for (final Iterator it = ends.iterator(); it.hasNext(); ) {
      final BusEnd end = (BusEnd) it.next();
      // Bus ends without edges are dropped from the caller's list too, so the channel, align and
      // insert steps never see them.
      if (end.node().edgeCount() != 0) {
        continue;
      }
      requestByNode.remove(end.node());
      graph.removeNode(end.node());
      it.remove();
    }
  }

  private static boolean reattachEdge(final LayoutGraph graph, final Map targetPoint2NodeRecord,
      final NodeRecord nInfo) {
    // Remove the first start edge that ends at a free point from the end list and register that point.
    final PointD lastTarget = roundPoint(graph.getTargetPointAbs(nInfo.getLastEdge()));
    Edge edge = null;
    for (EdgeCursor edgeCur = nInfo.getStartEdges(); edgeCur.ok(); edgeCur.next()) {
      final Edge e = edgeCur.edge();
      final PointD targetPoint = roundPoint(graph.getTargetPointAbs(e));
      if (!lastTarget.equals(targetPoint)
      && !targetPoint2NodeRecord.containsKey(targetPoint)) {
        edge = e;
        break;
      }
    }
    if (edge != null) {
      nInfo.getEndList().remove(edge);
      targetPoint2NodeRecord.put(roundPoint(graph.getTargetPointAbs(edge)), nInfo);
      return true;
    }
    return false;
  }

  private static void separateEdgePair(final LayoutGraph graph, final NodeRecord[] rec, final Map map, final EdgeMap edgeData) {
    // Prune the end list of one of the two records whose last edges end at the same point.
    final boolean[] hasFreeSourceSide = new boolean[] {
      rec[0].allTargetsEqual() || hasFreeSourceSide(graph, map, rec[0]),
      rec[1].allTargetsEqual() || hasFreeSourceSide(graph, map, rec[1])
    };
    if (!hasFreeSourceSide[0] || !hasFreeSourceSide[1]) {
      if (!hasFreeSourceSide[0] && !hasFreeSourceSide[1]) {
        // On equal cost the second record is pruned.
        if (backboneCost(rec[0], edgeData) < backboneCost(rec[1], edgeData)) {
          // Neither record has a free source side, so the one with the lower cost difference is
          // pruned.
          pruneBendPoints(graph, map, rec[0]);
        } else {
          pruneBendPoints(graph, map, rec[1]);
        }
      } else if (!hasFreeSourceSide[0]) {
        pruneBendPoints(graph, map, rec[0]);
      } else {
        pruneBendPoints(graph, map, rec[1]);
      }
    }
    // Both records are registered at their current last targets; if these still coincide, the
    // second overwrites the first.
    for (int i = 0; i < rec.length; ++i) {
      final NodeRecord nInfo = rec[i];
      map.put(roundPoint(graph.getTargetPointAbs(nInfo.getLastEdge())), nInfo);
    }
  }

  private static double backboneCost(final NodeRecord busInfo, final EdgeMap edgeData) {
    final Edge lastEdge = busInfo.getLastEdge();
    // Reads the second entry of the end list, so the record must hold at least two end edges here.
    final EdgeData firstEdgeData = (EdgeData)edgeData.get((Edge) busInfo.getEndList().get(1));
    final EdgeData thisEdgeData = (EdgeData)edgeData.get(lastEdge);
    return firstEdgeData.cost - thisEdgeData.cost;
  }

  /**
   * Removes end edges from the front of the end list as long as they end at the target of the
   * last edge or at an occupied point, keeping at least one edge.
   */
  private static void pruneBendPoints(final LayoutGraph graph, final Map map, final NodeRecord nInfo) {
    final PointD endPoint = roundPoint(graph.getTargetPointAbs(nInfo.getLastEdge()));
    for (final Iterator it = nInfo.getEndList().iterator(); it.hasNext(); ) {
      final Edge edge = (Edge) it.next();
      final PointD nextTarget = roundPoint(graph.getTargetPointAbs(edge));
      if (!endPoint.equals(nextTarget) && !map.containsKey(nextTarget)) {
        break;
      }
      // The final edge is never removed, even when its target is occupied.
      if (it.hasNext()) {
        it.remove();
      }
    }
  }

  /**
   * Returns whether every end edge of the record ends either at the target of its last edge
   * or at a point that is already occupied.
   */
  private static boolean hasFreeSourceSide(final LayoutGraph graph, final Map targetPoint2NodeRecord,
      final NodeRecord nInfo) {
    final PointD endPoint = roundPoint(graph.getTargetPointAbs(nInfo.getLastEdge()));
    for (final EdgeCursor it = nInfo.getEndEdges(); it.ok(); it.next()) {
      final PointD startPoint = roundPoint(graph.getTargetPointAbs(it.edge()));
      if (!startPoint.equals(endPoint) && !targetPoint2NodeRecord.containsKey(startPoint)) {
        return false;
      }
    }
    return true;
  }

  private void layoutChannel(final LayoutGraph graph, final Collection ends) {
    // Fewer than two bus ends need no channel.
    if (ends.size() < 2) {
      return;
    }
    final EdgeMap channelOracle = graph.createEdgeMap();
    final Graph channelGraph = new Graph();
    final Map channelGraphEdge2GraphEdge = new HashMap();
    final BusEnd[] endArray = new BusEnd[ends.size()];
    ends.toArray(endArray);
    Node[] channelAnchorNode = new Node[endArray.length];
    for (int i = 0; i < endArray.length; ++i) {
      channelAnchorNode[i] = channelGraph.createNode();
      // Each unordered pair of bus ends gets one edge, e.g. four ends give six edges.
      for (int j = 0; j < i; ++j) {
        final Edge origEdge = graph.createEdge(endArray[j].node(), endArray[i].node());
        // Intersecting segments pin both ends of the edge to one point. The edge is left out of
        // the marked set, so the router does not route it.
        final Point2D rendezVousNode = intersect(endArray[i].segment(), endArray[j].segment(), true);
        if (rendezVousNode != null) {
          // The segments intersect, so the edge is fixed to the intersection point.
          final PointD pos = new PointD(rendezVousNode.getX(), rendezVousNode.getY());
          graph.setSourcePointAbs(origEdge, pos);
          graph.setTargetPointAbs(origEdge, pos);
        } else {
          // No intersection, so the edge has to be routed.
          channelOracle.setBool(origEdge, true);
        }
        final Edge redirectedEdge = channelGraph.createEdge(channelAnchorNode[j], channelAnchorNode[i]);
        channelGraphEdge2GraphEdge.put(redirectedEdge, origEdge);
      }
    }
    
    // Route the marked channel edges with the orthogonal edge router.
    orthogonalRouter.setMode((byte) 2);
    orthogonalRouter.markKey(BACKBONE_KEY);
    graph.addDataProvider(BACKBONE_KEY, channelOracle);
    coreLayouter.doLayout(graph);
    graph.removeDataProvider(BACKBONE_KEY);
    graph.disposeEdgeMap(channelOracle);

    // Weight each channel graph edge with the cost of its routed edge.
    final EdgeMap costs = channelGraph.createEdgeMap();
    for (EdgeCursor it = channelGraph.edges(); it.ok(); it.next()) {
      final Edge e = it.edge();
      final Edge origEdge = (Edge) channelGraphEdge2GraphEdge.get(e);
      // Channel costs leave out the penalty.
      costs.setDouble(e, edgeCost(graph, origEdge, true));
    }

    // Only edges not chosen here are removed from the layout graph; the channel graph is separate
    // and keeps all its edges.
    final EdgeList tree = WeightedPaths.computeWeightedPaths(channelGraph, costs);
    final EdgeMap chosen = channelGraph.createEdgeMap();
    applyResult(chosen, tree);
    // Remove the routed edges that were not chosen.
    for (EdgeCursor it = channelGraph.edges(); it.ok(); it.next()) {
      final Edge chosenEdge = it.edge();
      if (!chosen.getBool(chosenEdge)) {
        graph.removeEdge((Edge) channelGraphEdge2GraphEdge.get(chosenEdge));
      }
    }
    channelGraph.disposeEdgeMap(costs);
    channelGraph.disposeEdgeMap(chosen);
  }

  /**
   * Sets the new coordinate of the bus node of the given edge data.
   * @param axisY whether the given coordinate is the y coordinate.
   */
  private static void setBusCoordinate(final EdgeData data, final boolean axisY,
      final double coord) {
    // Edges without EdgeData, such as channel edges, leave the bus node where it is.
    final NodeRecord busInfo = (data == null) ? null : data.bus;
    if (busInfo == null) {
      return;
    }
    final PointD rp = busInfo.getLocation();
    busInfo.setLocation(axisY ? new PointD(rp.x, coord) : new PointD(coord, rp.y));
  }

  /**
   * Aligns the first and last segments of the edges at the bus ends to the coordinate of the bus end.
   */
  private void alignPaths(final LayoutGraph graph, final Collection ends, final DataProvider d) {
    for (Iterator it = ends.iterator(); it.hasNext();) {
      final BusEnd end = (BusEnd) it.next();
      final double coord = end.threshold();
      EdgeCursor eCur = end.node().outEdges();
      while (eCur.ok()) {
        final Edge edge = eCur.edge();
        final EdgeData record = (EdgeData) d.get(edge);
        final PointD[] points = graph.getPath(edge).points();
        // The first segment counts as horizontal when it is longer in x than in y, e.g. (0,0) to
        // (10,2). Equal extents, as in a zero-length segment, count as vertical.
        final boolean edgeAxisX = Math.abs(points[0].y - points[1].y) < Math.abs(points[0].x - points[1].x);
        if (end.vertical() && edgeAxisX) {
          // Both points are moved so the first segment stays axis-parallel.
          points[0] = new PointD(points[0].x, coord);
          points[1] = new PointD(points[1].x, coord);
          graph.setPath(edge, new PolyLine(points));
          // With a single segment the second point is the edge's target, so the bus node follows
          // it.
          if (record != null && points.length == 2) {
            setBusCoordinate(record, true, coord);
          }
        } else if (!end.vertical() && !edgeAxisX) {
          points[0] = new PointD(coord, points[0].y);
          points[1] = new PointD(coord, points[1].y);
          graph.setPath(edge, new PolyLine(points));
          if (record != null && points.length == 2) {
            setBusCoordinate(record, false, coord);
          }
        } else if (end.vertical()) {
          // The first segment crosses the bus end's axis, so only the port offset across the axis
          // is reset to the node center.
          final PointD relative = graph.getSourcePointRel(edge);
          graph.setSourcePointRel(edge, new PointD(relative.x, 0.0));
        } else {
          final PointD relative = graph.getSourcePointRel(edge);
          graph.setSourcePointRel(edge, new PointD(0.0, relative.y));
        }
        eCur.next();
      }
      eCur = end.node().inEdges();
      while (eCur.ok()) {
        final Edge edge = eCur.edge();
        final PointD[] points = graph.getPath(edge).points();
        // Paths need at least two points for idx - 1 to be valid.
        final int idx = points.length - 1;
        final boolean edgeAxisX = Math.abs(points[idx - 1].y - points[idx].y)
                                  < Math.abs(points[idx - 1].x - points[idx].x);
        if (end.vertical() && edgeAxisX) {
          points[idx] = new PointD(points[idx].x, coord);
          points[idx - 1] = new PointD(points[idx - 1].x, coord);
          graph.setPath(edge, new PolyLine(points));
        } else if (!end.vertical() && !edgeAxisX) {
          points[idx] = new PointD(coord, points[idx].y);
          points[idx - 1] = new PointD(coord, points[idx - 1].y);
          graph.setPath(edge, new PolyLine(points));
        } else if (end.vertical()) {
          final PointD relative = graph.getTargetPointRel(edge);
          graph.setTargetPointRel(edge, new PointD(relative.x, 0.0));
        } else {
          final PointD relative = graph.getTargetPointRel(edge);
          graph.setTargetPointRel(edge, new PointD(0.0, relative.y));
        }
        eCur.next();
      }
    }
  }

  /**
   * Replaces the node of each bus end by one new node per edge at the edge's end point and connects
   * the outermost of these nodes.
   * @param graph the graph to insert the nodes.
   * @param ends the list describing the nodes to insert.
   * @return the inserted nodes.
   */
  private NodeList insertBendNodes(final LayoutGraph graph,
      final Collection ends) {
    final NodeList refNodes = new NodeList();
    for (Iterator it = ends.iterator(); it.hasNext();) {
      final BusEnd end = (BusEnd) it.next();
      final Node node = end.node();
      if (node.degree() == 0) {
        continue;
      }
      // The first edge always replaces both extremes. -Double.MAX_VALUE is used because
      // Double.MIN_VALUE is positive.
      PointD min = new PointD(Double.MAX_VALUE, Double.MAX_VALUE);
      PointD max = new PointD(-Double.MAX_VALUE, -Double.MAX_VALUE);
      Node firstNode = null;
      Node lastNode = null;
      // Cloning is needed because edges might be redirected.
      final EdgeCursor edges = new EdgeList(node.adjacentEdges()).cursor();
      while (edges.ok()) {
        final Edge e = edges.edge();
        final Node oppNode = e.opposite(node);
        final boolean isSource = e.source().equals(node);
        final PointD pos = isSource
                            ? roundPoint(graph.getSourcePointAbs(e))
                            : roundPoint(graph.getTargetPointAbs(e));
        final Node k = graph.createNode();
        refNodes.add(k);
        graph.setCenter(k, pos);
        if (e.source().equals(node)) {
          graph.changeEdge(e, k, oppNode);
          graph.setSourcePointRel(e, new PointD(0.0, 0.0));
        } else {
          graph.changeEdge(e, oppNode, k);
          graph.setTargetPointRel(e, new PointD(0.0, 0.0));
        }
        final double cmp = coordinate(pos, end.vertical());
        // Strict comparisons keep the earlier node when coordinates are equal.
        if (cmp < coordinate(min, end.vertical())) {
          min = pos;
          firstNode = k;
        }
        if (cmp > coordinate(max, end.vertical())) {
          max = pos;
          lastNode = k;
        }
        edges.next();
      }
      // A single edge makes firstNode and lastNode the same node, so no connecting edge is
      // created.
      if (firstNode != null && !firstNode.equals(lastNode)) {
        graph.createEdge(firstNode, lastNode);
      }
    }
    return refNodes;
  }

  /**
   * Returns the path length plus the bend cost of the edge, plus the penalty cost if the bus end at
   * the edge's source forces a bend and withoutPenalty is false.
   */
  private double edgeCost(final LayoutGraph graph, final Edge edge, final boolean withoutPenalty) {
    // With withoutPenalty false the source must be a reference node with a bus end, since the
    // lookup result is cast and used directly. With true the condition short-circuits and no
    // lookup is made.
    final double penaltyBendCost = (withoutPenalty || !((BusEnd) requestByNode.get(edge.source())).forcesBend())
                       ? 0 : penaltyCost;
    // Each point counts as one bend, e.g. three points with bendCost 2 add 6.
    final double bendCount = graph.getEdgeLayout(edge).pointCount() * bendCost;
    final double pathLength = graph.getPath(edge).length();
    return pathLength + bendCount + penaltyBendCost;
  }

  //~ Static helper methods --------------------------------------------------

  /**
   * Creates a new port spec for a node with the specified directional information.
   * @param numberOfPorts the number of ports.
   */
  static PortSpec createPortSpec(final BusEnd end, final int numberOfPorts) {
    final PortSpec portSpec = new PortSpec();
    if (end.vertical()) {
      // Each of the four candidates takes numberOfPorts ports; the offset ones sit half the width
      // from the center, on opposite sides.
      portSpec.add(atOffset(0.5 * end.width(), 0.0, 4), numberOfPorts);
      portSpec.add(ofSide(2), numberOfPorts);
      portSpec.add(atOffset(-0.5 * end.width(), 0.0, 8), numberOfPorts);
      portSpec.add(ofSide(1), numberOfPorts);
    } else {
      portSpec.add(ofSide(4), numberOfPorts);
      portSpec.add(atOffset(0.0, 0.5 * end.width(), 2), numberOfPorts);
      portSpec.add(ofSide(8), numberOfPorts);
      portSpec.add(atOffset(0.0, -0.5 * end.width(), 1), numberOfPorts);
    }
    return portSpec;
  }

  static OrthogonalEdgeRouter findOrthogonalRouter(Layouter layouter) {
    // Only layouters that hold a core layouter are searched. The first router found is returned,
    // or null if the chain has none, which the constructor rejects.
    while (layouter instanceof CoreLayouterHolder) {
      if (layouter instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter) layouter;
      }
      layouter = ((CoreLayouterHolder) layouter).getCoreLayouter();
    }
    return null;
  }

  /**
   * Data of a backbone edge: its bus node record and the list cell of the edge in that
   * record, used to remove it from that list.
   */
  private static class EdgeData {
    /** The corresponding bus node record. */
    private final NodeRecord bus;

    /**
     * The rank of the reference node of the edge.
     */
    private final int rank;
    
    /**
     * The cost of that edge, i.e. its length plus the cost of its bends.
     */
    private double cost;
    
    /**
     * The cell of the edge in the end list of {@link NodeRecord bus}
     */
    private EdgeListCell listNode;

    /**
     * Creates a new instance of EdgeData of the specified bus.
     */
    private EdgeData(final Edge edge, final NodeRecord bus, final int rank) {
      this.bus = bus;
      this.rank = rank;
      // Creating EdgeData appends the edge to the record's end list as a side effect.
      this.listNode = (EdgeListCell) bus.addEdge(edge);
    }
    
    /**
     * Removes this edge from its corresponding bus node record.
     */
    private void detach() {
      // Relies on listNode having been refreshed after the latest sort.
      bus.removeEdge(listNode);
    }
  }
}
