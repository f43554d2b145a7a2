/*
 * Fits edge ends to port candidates and port assignments after the core stage has laid out the
 * graph. doLayout walks every node, orders its edges by where their routes cross its border, and
 * lets a per-node PortAllocator pick one PortAssignment for each edge end. The pick comes from
 * per-edge assignments, the node's candidate list or the end's port constraint. An
 * EdgeRoutingContext records those choices and, for the run, replaces several graph data providers
 * with its own maps; restoreProviders puts them back at the end. With fixup enabled, alignEdgeEnds
 * cuts constrained edges at an enlarged proxy around their node, runCoreLayout routes only the
 * handled pieces, removeTemporaryElements merges the pieces back and FixupStage runs; otherwise
 * applyPortOffset moves each chosen end point onto its port.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.LineSegment;
import dalrarel.graph.geom.LineSegmentCursor;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.PointPath;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.ListCell;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.ObjectList;
import ralrazo.LayoutKeys;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.NumberComparator;
import dalrarel.graph.util.ObjectDataProvider;

/**
 * Calls doLayoutCore first and does port work only when port candidates, port assignments or port
 * constraints are registered on the graph. All state for one run lives in an EdgeRoutingContext
 * created inside doLayout, so an instance keeps only the core layouter, the port key and the fixup
 * switch between runs.
 */
public class OrthogonalEdgeRouter extends AbstractLayoutStage
{
    /**
     * Square root of two, set in the static initializer; getNodeDistance divides by it.
     */
    private static final double SQRT_2;
    /**
     * Tolerance of 0.001, the same value the border and distance tests below compare against.
     */
    private static final double EPSILON = 0.001;
    /**
     * Padding of 50, the same value createProxyNode starts from as the largest proxy enlargement
     * distance before taking minima.
     */
    private static final double DEFAULT_PADDING = 50.0;
    /**
     * Layouter that runCoreLayout applies while only handled edges are visible; the constructor
     * sets it to its own LayoutKeys instance.
     */
    private Layouter coreLayouter;
    /**
     * Key under which runCoreLayout binds the handled-edge map for the duration of the core
     * layout; starts as LayoutKeys.PORT_KEY.
     */
    private Object portKey;
    /**
     * Chooses the split-and-reroute path in doLayout instead of writing relative port offsets;
     * false after construction.
     */
    private boolean fixupEnabled;
    
    public OrthogonalEdgeRouter() {
        this(null);
    }
    
    /**
     * The given layouter becomes the core of this stage, with a new LayoutKeys used when it is
     * null; the layouter used by runCoreLayout is a separate LayoutKeys instance in both cases.
     */
    public OrthogonalEdgeRouter(final Layouter coreLayouter) {
        super(coreLayouter != null ? coreLayouter : new LayoutKeys());
        this.coreLayouter = new LayoutKeys();
        this.portKey = LayoutKeys.PORT_KEY;
        this.fixupEnabled = false;
    }
    
    /**
     * Accepts a graph exactly when canLayoutCore does; the port handling adds no conditions of its
     * own.
     */
    public boolean canLayout(final LayoutGraph graph) {
        return canLayoutCore(graph);
    }
    
    /**
     * Runs the core stage, chooses one assignment per edge end node by node, and then either
     * reroutes the ends through temporary proxy nodes (fixup enabled) or writes the chosen ports
     * as relative end points. The context's providers are restored at the end in both cases.
     */
    public void doLayout(final LayoutGraph graph) {
        final boolean flag = LayoutGraph.FLAG;
        doLayoutCore(graph);
        // Without any of these five providers there is nothing to match, so the graph stays as the
        // core stage left it and no context is created.
        if (graph.getDataProvider(PortCandidateList.KEY) == null && graph.getDataProvider(PortAssignment.SOURCE_ASSIGNMENT_KEY) == null && graph.getDataProvider(PortAssignment.TARGET_ASSIGNMENT_KEY) == null && graph.getDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY) == null && graph.getDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY) == null) {
            return;
        }
        // Creating the context rebinds the node-lookup, proxy-flag, proxy-mapping and both
        // assignment keys to its own maps, so restoreProviders must run before this method
        // returns.
        final EdgeRoutingContext edgeRoutingContext = new EdgeRoutingContext(graph);
        final NodeCursor nodes = graph.nodes();
    Label_nodes:
        while (true) {
            EdgeCursor edgeCursor;
            Label_assign: {
                if (nodes.ok()) {
                    Node nodeToProcess = nodes.node();
                Label_node:
                    while (true) {
                        final Node node = nodeToProcess;
                        // Each node gets a fresh allocator built from its own candidate list, so
                        // use counts are consumed per node and not shared between nodes.
                        final PortAllocator portCandidates = getPortCandidates(graph.getDataProvider(PortCandidateList.KEY), node);
                        // Edges are visited in the order their routes cross this node's border,
                        // grouped by side and ordered along each side, so neighbouring edges claim
                        // candidates in geometric order.
                        edgeCursor = sortEdgesAroundNode(node, graph).edges();
                        if (flag) {
                            break Label_assign;
                        }
                        final EdgeCursor nodeEdges = edgeCursor;
                        while (nodeEdges.ok()) {
                            final Edge edge = nodeEdges.edge();
                            nodeToProcess = edge.source();
                            if (flag) {
                                continue Label_node;
                            }
                            // True when this node is the edge's source. A non-loop edge is met
                            // once from each end node, so its source end is decided at the source
                            // node and its target end at the target node; a self-loop counts as
                            // source here.
                            final boolean b2 = nodeToProcess == node;
                            // A null result leaves that end without an entry in the context, and
                            // every later step skips ends without one.
                            final PortAssignment selectPortConstraint = selectPortConstraint(edge, graph, portCandidates, b2, edgeRoutingContext);
                            if (selectPortConstraint != null) {
                                if (b2) {
                                    edgeRoutingContext.setSourceConstraint(edge, selectPortConstraint);
                                    if (flag) {
                                        edgeRoutingContext.setTargetConstraint(edge, selectPortConstraint);
                                    }
                                }
                                else {
                                    edgeRoutingContext.setTargetConstraint(edge, selectPortConstraint);
                                }
                            }
                            // Both ends of a self-loop sit at this node, so a second selection
                            // from the same allocator supplies the target end.
                            if (edge.isSelfLoop()) {
                                final PortAssignment selectPortConstraint2 = selectPortConstraint(edge, graph, portCandidates, false, edgeRoutingContext);
                                if (selectPortConstraint2 != null) {
                                    edgeRoutingContext.setTargetConstraint(edge, selectPortConstraint2);
                                }
                            }
                            nodeEdges.next();
                            if (flag) {
                                break;
                            }
                        }
                        nodes.next();
                        if (flag) {
                            break;
                        }
                        continue Label_nodes;
                    }
                }
                // alignEdgeEnds must come first: it creates the split edges and marks the edges
                // the core layouter may see. removeTemporaryElements then needs the routes the
                // core layout produced on those split edges. After FixupStage the loop is left
                // without writing relative offsets.
                if (this.isFixupEnabled()) {
                    alignEdgeEnds(graph, edgeRoutingContext);
                    this.runCoreLayout(graph, edgeRoutingContext);
                    removeTemporaryElements(graph, edgeRoutingContext);
                    new FixupStage().doLayout(graph);
                    if (!flag) {
                        break;
                    }
                }
                edgeCursor = graph.edges();
            }
            final EdgeCursor allEdges = edgeCursor;
            // Without fixup, every edge end with a chosen assignment gets its relative end point
            // moved onto the assigned point or side.
            while (allEdges.ok()) {
                final Edge edge = allEdges.edge();
                final PortAssignment sourceConstraint = edgeRoutingContext.getSourceConstraint(edge);
                if (flag) {
                    return;
                }
                if (sourceConstraint != null) {
                    applyPortOffset(edge, edge.source(), sourceConstraint, graph, true);
                }
                final PortAssignment targetConstraint = edgeRoutingContext.getTargetConstraint(edge);
                if (targetConstraint != null) {
                    applyPortOffset(edge, edge.target(), targetConstraint, graph, false);
                }
                allEdges.next();
                if (flag) {
                    break;
                }
            }
            break;
        }
        // Reinstalls the providers saved by the context's constructor, or removes the keys that
        // had none.
        edgeRoutingContext.restoreProviders();
    }
    
    // Splits constrained edges at the border of an enlarged proxy node placed around their end node.
    private static void alignEdgeEnds(final LayoutGraph graph, final EdgeRoutingContext edgeRoutingContext) {
        final boolean flag = LayoutGraph.FLAG;
        // Nodes are copied into a list first because proxy and bend nodes are created during the
        // walk and must not be visited themselves.
        final NodeCursor nodeCursor = new NodeList(graph.nodes()).nodes();
        while (true) {
            boolean ok = nodeCursor.ok();
        Label_retry:
            while (true) {
                if (ok) {
                    final Node node = nodeCursor.node();
                    // Null for nodes without any constrained edge end; such nodes are skipped.
                    final Node proxyNode = edgeRoutingContext.createProxyNode(node, graph);
                    if (proxyNode != null) {
                        final NodeLayout nodeLayout = graph.getLayout(proxyNode);
                        // Edges are copied because addSplitEdges creates new edges at this node
                        // during the walk.
                        final EdgeCursor edgeCursor = new EdgeList(node.edges()).edges();
                        do {
                            if (!edgeCursor.ok()) {
                                break;
                            }
                            final Edge edge = edgeCursor.edge();
                            ok = edge.isSelfLoop();
                            if (flag) {
                                continue Label_retry;
                            }
                            Label_edge: {
                                // Self-loops and edges whose end rectangles intersect are not
                                // split; marking them handled keeps them visible to the core
                                // layouter as whole edges.
                                if (ok || RectD.intersects(graph.getRectangle(edge.source()), graph.getRectangle(edge.target()))) {
                                    edgeRoutingContext.markHandled(edge);
                                    if (!flag) {
                                        break Label_edge;
                                    }
                                }
                                final EdgeLayout layout = graph.getLayout(edge);
                                // Source end: the first point of the path returned for this edge,
                                // the proxy and the target layout is taken as the cut point, and
                                // the stretch from the node to it becomes a split edge ending at a
                                // one-unit bend node.
                                if (node.equals(edge.source()) && edgeRoutingContext.hasSourceConstraint(edge) && !edgeRoutingContext.isHandled(edge)) {
                                    final PointPath computeIntersections = EdgeShifter.computeIntersections(layout, nodeLayout, graph.getNodeLayout(edge.target()));
                                    final PointD point = (computeIntersections.length() > 0) ? computeIntersections.startPoint() : null;
                                    // No cut point: the whole edge is handed to the core layouter,
                                    // and any split edge recorded for it earlier is deleted again.
                                    if (point == null) {
                                        edgeRoutingContext.markHandled(edge);
                                        edgeRoutingContext.removeReplacedEdge(edge, graph);
                                        if (!flag) {
                                            break Label_edge;
                                        }
                                    }
                                    edgeRoutingContext.addSplitEdges(edge, node, nodeLayout, edgeRoutingContext.createBendNode(graph, point), graph);
                                    if (!flag) {
                                        break Label_edge;
                                    }
                                }
                                // Target end, mirrored: the last point of the path returned for
                                // the source layout and the proxy is the cut point.
                                if (edge.target().equals(node) && edgeRoutingContext.hasTargetConstraint(edge) && !edgeRoutingContext.isHandled(edge)) {
                                    final PointPath computeIntersections2 = EdgeShifter.computeIntersections(layout, graph.getNodeLayout(edge.source()), nodeLayout);
                                    final PointD point2 = (computeIntersections2.length() > 0) ? computeIntersections2.endPoint() : null;
                                    if (point2 == null) {
                                        edgeRoutingContext.markHandled(edge);
                                        edgeRoutingContext.removeReplacedEdge(edge, graph);
                                        if (flag) {
                                            edgeRoutingContext.addSplitEdges(edge, node, nodeLayout, edgeRoutingContext.createBendNode(graph, point2), graph);
                                        }
                                    }
                                    else {
                                        edgeRoutingContext.addSplitEdges(edge, node, nodeLayout, edgeRoutingContext.createBendNode(graph, point2), graph);
                                    }
                                }
                            }
                            edgeCursor.next();
                        } while (!flag);
                    }
                    nodeCursor.next();
                    if (!flag) {
                        break;
                    }
                }
                return;
            }
        }
    }
    
    private void runCoreLayout(final LayoutGraph layoutGraph, final EdgeRoutingContext edgeRoutingContext) {
        final boolean flag = LayoutGraph.FLAG;
        final Layouter coreLayouter = this.coreLayouter;
        if (coreLayouter == null) {
            return;
        }
        final ChildOrder childOrder = new ChildOrder(layoutGraph);
        // Every edge not marked handled, including each original edge that got a split edge, is
        // hidden, so the core layouter sees only split edges, self-loops and the other handled
        // edges; unhideAll at the end brings them all back.
        final EdgeCursor edges = layoutGraph.edges();
        while (edges.ok()) {
            final Edge edge = edges.edge();
            if (!edgeRoutingContext.isHandled(edge)) {
                childOrder.hide(edge);
            }
            edges.next();
            if (flag) {
                break;
            }
        }
        DataProvider dataProvider = null;
        final Object portKey = this.getPortKey();
        // The provider previously bound to the port key is saved and the handled-edge map bound in
        // its place while the core layout runs; afterwards the old provider is reinstalled, or the
        // key removed when there was none.
        if (portKey != null) {
            dataProvider = layoutGraph.getDataProvider(portKey);
            layoutGraph.addDataProvider(portKey, edgeRoutingContext.getHandledEdges());
        }
        coreLayouter.doLayout(layoutGraph);
        if (dataProvider != null) {
            layoutGraph.addDataProvider(portKey, dataProvider);
            if (flag) {
                layoutGraph.removeDataProvider(portKey);
            }
        }
        else {
            layoutGraph.removeDataProvider(portKey);
        }
        childOrder.unhideAll();
    }
    
    // Merges the routes of the split edges back into their original edges and removes the temporary nodes.
    private static void removeTemporaryElements(final LayoutGraph layoutGraph, final EdgeRoutingContext edgeRoutingContext) {
        final boolean flag = LayoutGraph.FLAG;
        // Each pending edge is a split edge made by addSplitEdges; its EdgeInfo names the original
        // edge and whether the split covers the source end.
        final EdgeCursor pendingEdges = edgeRoutingContext.getPendingEdges().edges();
        EdgeRoutingContext context;
        while (true) {
            if (pendingEdges.ok()) {
                final Edge edge = pendingEdges.edge();
                final EdgeInfo edgeInfo = edgeRoutingContext.getEdgeInfo(edge);
                final boolean source = edgeInfo.isSource();
                final Edge originalEdge = edgeInfo.getEdge();
                // The original route and the split edge's route after the core layout; both lists
                // are edited below and the result is written back to the original edge.
                final ObjectList pointList = layoutGraph.getPointList(originalEdge);
                final ObjectList splitPointList = layoutGraph.getPointList(edge);
                context = edgeRoutingContext;
                if (flag) {
                    break;
                }
                // Side code of the port at the bend-node end of the split edge, read through the
                // graph's assignment providers, which still return the context's lists at this
                // point.
                final int portCode = context.getPortCode(layoutGraph, edge, source);
                // For a source split, the split edge's target point is the bend point on the proxy
                // border and its source point is the port at the node; for a target split the
                // roles swap.
                final PointD targetPointAbs = layoutGraph.getTargetPointAbs(edge);
                final PointD sourcePointAbs = layoutGraph.getSourcePointAbs(edge);
                Label_merge: {
                    if (source) {
                        // Bends of the original route inside the source proxy rectangle are
                        // dropped, since the split edge now covers that stretch.
                        pointList.removeAll(collectPointsInRectangle(layoutGraph, originalEdge, originalEdge.source(), edgeRoutingContext));
                        // assignBendPoints joins the remaining route at the bend point. The
                        // reversed split bends are then inserted one at a time at index 0, which
                        // restores their order ahead of the remaining bends: a, b, c reverse to c,
                        // b, a, and front insertion yields a, b, c.
                        assignBendPoints(targetPointAbs, pointList, splitPointList, layoutGraph.getSourcePointAbs(originalEdge), portCode, true);
                        splitPointList.reverse();
                        final Iterator iterator = splitPointList.iterator();
                        while (true) {
                            if (iterator.hasNext()) {
                                pointList.add(0, (PointD)iterator.next());
                                if (!flag) {
                                    if (!flag) {
                                        continue;
                                    }
                                    layoutGraph.setPoints(originalEdge, pointList);
                                    layoutGraph.setSourcePointAbs(originalEdge, sourcePointAbs);
                                }
                            }
                            else {
                                // The original edge now starts at the port where the split edge
                                // left the node.
                                layoutGraph.setPoints(originalEdge, pointList);
                                layoutGraph.setSourcePointAbs(originalEdge, sourcePointAbs);
                            }
                            if (flag) {
                                break;
                            }
                            break Label_merge;
                        }
                    }
                    // Target split, mirrored: bends inside the target proxy are dropped, the
                    // junction is handled at the end of the route, the split bends follow in
                    // order, and the end point moves to the split edge's target port.
                    pointList.removeAll(collectPointsInRectangle(layoutGraph, originalEdge, originalEdge.target(), edgeRoutingContext));
                    assignBendPoints(sourcePointAbs, pointList, splitPointList, layoutGraph.getTargetPointAbs(originalEdge), portCode, false);
                    pointList.addAll(splitPointList);
                    layoutGraph.setPoints(originalEdge, pointList);
                    layoutGraph.setTargetPointAbs(originalEdge, targetPointAbs);
                }
                // The split edge is no longer needed once its route has been copied.
                layoutGraph.removeEdge(edge);
                pendingEdges.next();
                if (!flag) {
                    continue;
                }
            }
            context = edgeRoutingContext;
            break;
        }
        // Proxy and bend nodes are removed only after all split edges are merged, because the
        // merge reads the proxy rectangles.
        final NodeCursor newNodes = context.getNewNodes().nodes();
        while (newNodes.ok()) {
            layoutGraph.removeNode(newNodes.node());
            newNodes.next();
            if (flag) {
                break;
            }
        }
    }
    
    /**
     * Relative end point at the source end when b is true, otherwise at the target end.
     */
    private static PointD getEndPointRel(final Edge edge, final LayoutGraph layoutGraph, final boolean b) {
        return b ? layoutGraph.getSourcePointRel(edge) : layoutGraph.getTargetPointRel(edge);
    }
    
    private static void assignBendPoints(final PointD point, final ObjectList points, final ObjectList newPoints, final PointD anchor, final int side, final boolean reverse) {
        // Joins route `points` of an original edge to split-edge bends `newPoints` at junction
        // `point`. `anchor` is the original edge's end point at the node and `side` is the
        // bend-node port side. With reverse set, both lists are flipped first, so the logic below
        // always sees the route running toward the junction and the split bends running away from
        // it. Both lists are flipped back at the end.
        final boolean flag = LayoutGraph.FLAG;
        // With no split bends the junction itself becomes a bend: prepended for a source split,
        // appended otherwise.
        if (newPoints.isEmpty()) {
            if (reverse) {
                points.add(0, point);
                if (!flag) {
                    return;
                }
            }
            points.add(point);
            return;
        }
        if (reverse) {
            points.reverse();
            newPoints.reverse();
        }
        // straightenPoints may replace the leading split bends with one point aligned to the
        // junction before the tests below.
        straightenPoints(point, newPoints, side);
        final PointD first = (PointD)newPoints.first();
        final PointD last = points.isEmpty() ? point : ((PointD)points.last());
        Label_done: {
            Label_append: {
                // If the first split bend lies past the junction for this side, the junction is
                // not added: side 1 means a larger y, 2 a smaller y, 4 a smaller x, 8 a larger x.
                // Otherwise the junction is appended as an ordinary bend further down.
                if (isOutside(first, point, side)) {
                    // If the junction, the first split bend and the last route point share one x
                    // (sides 1, 2) or one y (sides 4, 8), nothing more changes; otherwise corner
                    // points are computed.
                    if (!isCollinear(point, first, last, side)) {
                        final ArrayList removed = new ArrayList();
                        final ArrayList corners = new ArrayList();
                        Label_collect: {
                            // Without route bends, a single corner is taken on the line from the
                            // junction to the anchor, and the first split bend is dropped in its
                            // favour.
                            if (points.isEmpty()) {
                                newPoints.remove(first);
                                corners.add(computeCornerPoint(first, last, anchor, side));
                                if (!flag) {
                                    break Label_collect;
                                }
                            }
                            // reference starts as the first route point when that point lies in
                            // front of the first split bend, otherwise as the anchor. Each later
                            // point in front queues reference for removal. Each later point behind
                            // drops the first split bend and adds a corner on the line from
                            // reference to that point.
                            PointD reference = null;
                            for (final PointD current : (Iterable<PointD>)points) {
                                if (reference == null) {
                                    if (isInFront(current, first, side)) {
                                        reference = current;
                                        if (!flag) {
                                            continue;
                                        }
                                    }
                                    reference = anchor;
                                    if (!flag) {
                                        continue;
                                    }
                                }
                                if (isInFront(current, first, side)) {
                                    removed.add(reference);
                                    if (!flag) {
                                        continue;
                                    }
                                }
                                if (isBehind(current, first, side)) {
                                    newPoints.remove(first);
                                    corners.add(computeCornerPoint(first, reference, current, side));
                                    if (flag) {
                                        break Label_done;
                                    }
                                    if (flag) {
                                        break;
                                    }
                                }
                            }
                        }
                        // Corners are appended to the route first, then every queued point is
                        // removed from it.
                        Iterator iterator = corners.iterator();
                    Label_apply:
                        while (true) {
                            if (iterator.hasNext()) {
                                points.add((PointD)iterator.next());
                                if (!flag) {
                                    if (!flag) {
                                        continue;
                                    }
                                    iterator = removed.iterator();
                                }
                            }
                            else {
                                iterator = removed.iterator();
                            }
                            do {
                                if (!iterator.hasNext()) {
                                    break Label_apply;
                                }
                                points.remove((PointD)iterator.next());
                                if (flag) {
                                    return;
                                }
                            } while (!flag);
                            break Label_append;
                        }
                    }
                    break Label_done;
                }
            }
            points.add(point);
        }
        if (reverse) {
            points.reverse();
            newPoints.reverse();
        }
    }
    
    /**
     * True when p2 lies beyond p3 for the side code: larger y for 1, smaller y for 2, smaller x
     * for 4, larger x for 8; any other code gives false.
     */
    private static boolean isOutside(final PointD p2, final PointD p3, final int n) {
        return (n == 1 && p3.getY() < p2.getY()) || (n == 2 && p3.getY() > p2.getY()) || (n == 4 && p3.getX() > p2.getX()) || (n == 8 && p3.getX() < p2.getX());
    }
    
    /**
     * Codes 1 and 2 test for a shared x, codes 4 and 8 for a shared y, both with exact double
     * equality.
     */
    private static boolean isCollinear(final PointD p2, final PointD p3, final PointD p4, final int n) {
        return ((n == 1 || n == 2) && p3.getX() == p4.getX() && p4.getX() == p2.getX()) || ((n == 4 || n == 8) && p3.getY() == p4.getY() && p4.getY() == p2.getY());
    }
    
    /**
     * p2 is in front of p3 when it has a smaller y for 1, a larger y for 2, a smaller x for 4 or a
     * larger x for 8. isBehind is the mirror, and a point level with p3 is neither.
     */
    private static boolean isInFront(final PointD p2, final PointD p3, final int n) {
        return (n == 1 && p2.getY() < p3.getY()) || (n == 2 && p2.getY() > p3.getY()) || (n == 4 && p2.getX() < p3.getX()) || (n == 8 && p2.getX() > p3.getX());
    }
    
    private static boolean isBehind(final PointD p2, final PointD p3, final int n) {
        return (n == 1 && p2.getY() > p3.getY()) || (n == 2 && p2.getY() < p3.getY()) || (n == 4 && p2.getX() > p3.getX()) || (n == 8 && p2.getX() < p3.getX());
    }
    
    /**
     * Intersects the line through p3 and p4 with the horizontal line y = p2.y for codes 1 and 2,
     * or with the vertical line x = p2.x otherwise. Side 1 example: p3 (0,0), p4 (10,10) and p2.y
     * 5 give slope 1 and x = (5 - 0 + 0) / 1 = 5, so (5,5). Side 4 example: p3 (0,0), p4 (10,20)
     * and p2.x 5 give slope 2 and y = 0 + 10 - 0 = 10, so (5,10).
     */
    private static PointD computeCornerPoint(final PointD p2, final PointD p3, final PointD p4, final int n) {
        if (n == 1 || n == 2) {
            if (p4.getX() != p3.getX()) {
                final double n2 = (p4.getY() - p3.getY()) / (p4.getX() - p3.getX());
                return new PointD((p2.y - p3.y + n2 * p3.x) / n2, p2.y);
            }
            return new PointD(p4.getX(), p2.y);
        }
        else {
            if (p4.getY() != p3.getY()) {
                final double n3 = (p4.getY() - p3.getY()) / (p4.getX() - p3.getX());
                return new PointD(p2.x, p3.y + n3 * p2.x - n3 * p3.x);
            }
            return new PointD(p2.x, p4.getY());
        }
    }
    
    /**
     * Finds the first bend past point for the side (1: larger y; 2: smaller y; 8: larger x; 4:
     * smaller x) and removes every bend after it. It then inserts at the front a point keeping
     * point's x (sides 1, 2) or point's y (sides 4, 8), with the other coordinate from that bend.
     * Example, side 1, point (10,0), bends (20,-5), (20,8), (40,8): (20,8) matches, (40,8) goes,
     * giving (10,8), (20,-5), (20,8). Without a match the list is unchanged.
     */
    private static void straightenPoints(final PointD point, final ObjectList points, final int side) {
        final boolean flag = LayoutGraph.FLAG;
        final ObjectList skipped = new ObjectList();
        PointD replacement = null;
        int found = 0;
        ListCell cell = points.firstCell();
        int result;
        while (true) {
            if (cell != null) {
                final PointD current = (PointD)cell.getInfo();
                result = found;
                if (flag) {
                    break;
                }
                Label_check: {
                    if (result != 0) {
                        skipped.add(current);
                        if (!flag) {
                            break Label_check;
                        }
                    }
                    if ((side == 1 && current.getY() > point.getY()) || (side == 2 && current.getY() < point.getY())) {
                        replacement = new PointD(point.x, current.y);
                        found = 1;
                        if (!flag) {
                            break Label_check;
                        }
                    }
                    if ((side == 8 && current.getX() > point.getX()) || (side == 4 && current.getX() < point.getX())) {
                        replacement = new PointD(current.x, point.y);
                        found = 1;
                    }
                }
                cell = cell.succ();
                if (!flag) {
                    continue;
                }
            }
            result = found;
            break;
        }
        if (result != 0) {
            for (final PointD skippedPoint : (Iterable<PointD>)skipped) {
                points.remove(skippedPoint);
                if (flag) {
                    return;
                }
                if (flag) {
                    break;
                }
            }
            points.add(0, replacement);
            return;
        }
    }
    
    /**
     * Returns the bends of edge lying inside the proxy rectangle of node, in route order. Pending
     * edges exist only for nodes that received a proxy, so removeTemporaryElements always finds
     * one here.
     */
    private static List collectPointsInRectangle(final LayoutGraph layoutGraph, final Edge edge, final Node node, final EdgeRoutingContext edgeRoutingContext) {
        final boolean flag = LayoutGraph.FLAG;
        final ArrayList list = new ArrayList();
        final RectD rectangle = layoutGraph.getRectangle(edgeRoutingContext.getProxyNode(node));
        ArrayList result;
        for (final PointD point : (Iterable<PointD>)layoutGraph.getPointList(edge)) {
            if (!rectangle.contains(point)) {
                continue;
            }
            result = list;
            if (flag) {
                return result;
            }
            result.add(point);
            if (flag) {
                break;
            }
        }
        result = list;
        return result;
    }
    
    /**
     * Half the rectangle distance divided by the square root of two. Example: a RectDistance of 40
     * gives 40 * 0.5 / 1.41421, about 14.14.
     */
    private static double getNodeDistance(final LayoutGraph layoutGraph, final Node node, final Node node2) {
        return RectDistance.distance(layoutGraph.getRectangle(node), layoutGraph.getRectangle(node2)) * 0.5 / OrthogonalEdgeRouter.SQRT_2;
    }
    
    /**
     * A null constraint gives null. A constraint with a fixed point becomes an assignment at the
     * edge's current relative end point on the constraint's side; one without a point is converted
     * by fromConstraint.
     */
    private static PortAssignment createPortConstraint(final PortConstraint portConstraint, final LayoutGraph layoutGraph, final Edge edge, final boolean b) {
        if (portConstraint == null) {
            return null;
        }
        final PointD rel = getEndPointRel(edge, layoutGraph, b);
        if (portConstraint.hasPoint()) {
            return PortAssignment.create(rel.getX(), rel.getY(), portConstraint.getSide());
        }
        return PortAssignment.fromConstraint(portConstraint);
    }
    
    /**
     * Walks the route from the chosen end (source when b is true, otherwise the reversed path from
     * the target). For the first segment touching that node's rectangle, it returns where the
     * segment meets the border, testing the lines topLeft-topRight, topRight-bottomRight,
     * bottomRight-bottomLeft and bottomLeft-topLeft in that order. Null when no segment meets the
     * border; PointSideComparator sorts such edges last.
     */
    private static PointD computePortPoint(final Edge edge, final LayoutGraph layoutGraph, final boolean b) {
        final boolean flag = LayoutGraph.FLAG;
        final PointPath path = b ? layoutGraph.getPath(edge) : layoutGraph.getPath(edge).reversed();
        final RectD rectangle = b ? layoutGraph.getRectangle(edge.source()) : layoutGraph.getRectangle(edge.target());
        final PointD topLeft = new PointD(rectangle.getX(), rectangle.getY());
        final PointD topRight = new PointD(rectangle.getX() + rectangle.getWidth(), rectangle.getY());
        final PointD bottomRight = new PointD(rectangle.getX() + rectangle.getWidth(), rectangle.getY() + rectangle.getHeight());
        final PointD bottomLeft = new PointD(rectangle.getX(), rectangle.getY() + rectangle.getHeight());
        final LineSegmentCursor segments = path.lineSegments();
        while (segments.ok()) {
            final LineSegment segment = segments.segment();
            if (segment.intersects(rectangle)) {
                final PointD intersectSegments = intersectSegments(segment, new LineSegment(topLeft, topRight));
                if (intersectSegments != null) {
                    return intersectSegments;
                }
                final PointD intersectSegments2 = intersectSegments(segment, new LineSegment(topRight, bottomRight));
                if (intersectSegments2 != null) {
                    return intersectSegments2;
                }
                final PointD intersectSegments3 = intersectSegments(segment, new LineSegment(bottomRight, bottomLeft));
                if (intersectSegments3 != null) {
                    return intersectSegments3;
                }
                final PointD intersectSegments4 = intersectSegments(segment, new LineSegment(bottomLeft, topLeft));
                if (intersectSegments4 != null) {
                    return intersectSegments4;
                }
            }
            segments.next();
            if (flag) {
                break;
            }
        }
        return null;
    }
    
    /**
     * An end of the segment lying on the border line wins over a computed crossing, so a route
     * starting exactly on the border yields that start point; otherwise the result of
     * LineSegment.getIntersection, which the caller checks for null.
     */
    private static PointD intersectSegments(final LineSegment segment, final LineSegment border) {
        final PointD firstEndPoint = segment.getFirstEndPoint();
        if (border.contains(firstEndPoint)) {
            return firstEndPoint;
        }
        final PointD secondEndPoint = segment.getSecondEndPoint();
        if (border.contains(secondEndPoint)) {
            return secondEndPoint;
        }
        return LineSegment.getIntersection(segment, border);
    }
    
    /**
     * Delegates to the allocator, which needs the context to reach the assignment providers saved
     * before the context replaced them.
     */
    private static PortAssignment selectPortConstraint(final Edge edge, final LayoutGraph layoutGraph, final PortAllocator portAllocator, final boolean b, final EdgeRoutingContext edgeRoutingContext) {
        return portAllocator.selectPortConstraint(edge, b, layoutGraph, edgeRoutingContext);
    }
    
    /**
     * An assignment with a point replaces the relative end point outright. Otherwise one
     * coordinate changes, for the first side the assignment has in the order 1, 2, 8, 4: y becomes
     * minus or plus half the height, or x minus or plus half the width. Example: a 100 by 40 node
     * with point (10,5) and side 1 gives (10,-20); side 8 gives (-50,5). A null assignment changes
     * nothing.
     */
    private static void applyPortOffset(final Edge edge, final Node node, final PortAssignment portAssignment, final LayoutGraph layoutGraph, final boolean b) {
        final boolean flag = LayoutGraph.FLAG;
        if (portAssignment == null) {
            return;
        }
        final Dimension2D size = layoutGraph.getSize(node);
        PointD d = getEndPointRel(edge, layoutGraph, b);
        Label_offset: {
            if (portAssignment.hasPoint()) {
                d = new PointD(portAssignment.getX(), portAssignment.getY());
                if (!flag) {
                    break Label_offset;
                }
            }
            if (portAssignment.hasSide(1)) {
                d = new PointD(d.getX(), -size.getHeight() * 0.5);
                if (!flag) {
                    break Label_offset;
                }
            }
            if (portAssignment.hasSide(2)) {
                d = new PointD(d.getX(), size.getHeight() * 0.5);
                if (!flag) {
                    break Label_offset;
                }
            }
            if (portAssignment.hasSide(8)) {
                d = new PointD(-size.getWidth() * 0.5, d.getY());
                if (!flag) {
                    break Label_offset;
                }
            }
            if (portAssignment.hasSide(4)) {
                d = new PointD(size.getWidth() * 0.5, d.getY());
            }
        }
        if (b) {
            layoutGraph.setSourcePointRel(edge, d);
            if (!flag) {
                return;
            }
        }
        layoutGraph.setTargetPointRel(edge, d);
    }
    
    /**
     * Maps each incident edge to its border crossing and returns a new list of the edges sorted by
     * those crossings; a self-loop is measured from its source end, since its source equals node.
     */
    private EdgeList sortEdgesAroundNode(final Node node, final LayoutGraph layoutGraph) {
        final boolean flag = LayoutGraph.FLAG;
        final EdgeMap pointMap = DataProviderFactory.createEdgeMap();
        final EdgeCursor edgeCursor = node.edges();
        while (edgeCursor.ok()) {
            final Edge edge = edgeCursor.edge();
            pointMap.set(edge, computePortPoint(edge, layoutGraph, edge.source() == node));
            edgeCursor.next();
            if (flag) {
                break;
            }
        }
        final EdgeList list = new EdgeList(node.edges());
        list.sort(new PointSideComparator(layoutGraph.getRectangle(node), pointMap));
        return list;
    }
    
    /**
     * An empty allocator results when no candidate provider is registered or it has no list for
     * this node.
     */
    private static PortAllocator getPortCandidates(final DataProvider dataProvider, final Node node) {
        if (dataProvider != null) {
            final PortCandidateList list = (PortCandidateList)dataProvider.get(node);
            if (list != null) {
                return new PortAllocator(list.iterator());
            }
        }
        return new PortAllocator();
    }
    
    private Object getPortKey() {
        return this.portKey;
    }
    
    private void setPortKey(final Object portKey) {
        this.portKey = portKey;
    }
    
    public boolean isFixupEnabled() {
        return this.fixupEnabled;
    }
    
    public void setFixupEnabled(final boolean fixupEnabled) {
        this.fixupEnabled = fixupEnabled;
    }
    
    static {
        SQRT_2 = Math.sqrt(2.0);
    }
    
    /**
     * Orders edges by the border point computePortPoint found for them on one node rectangle, kept
     * in pointMap.
     */
    private static class PointSideComparator implements Comparator
    {
        private final RectD rectangle;
        private final DataProvider pointMap;
        
        private PointSideComparator(final RectD rectangle, final DataProvider pointMap) {
            this.rectangle = rectangle;
            this.pointMap = pointMap;
        }
        
        /**
         * Edges without a border point sort after all others. The rest sort by side code, then
         * along the side: code 1 by increasing x, 2 by decreasing x, 4 by increasing y, 8 by
         * decreasing y. Example: on a rectangle at (0,0), points (10,0) and (30,0) both get code 1
         * and sort 10 before 30.
         */
        public int compare(final Object obj, final Object o) {
            final PointD p = (PointD)this.pointMap.get(obj);
            final PointD p2 = (PointD)this.pointMap.get(o);
            if (p == null || p2 == null) {
                return (p == null) ? ((p2 == null) ? 0 : 1) : -1;
            }
            final int borderSide = getBorderSide(this.rectangle, p);
            final int a = NumberComparator.compare(borderSide, getBorderSide(this.rectangle, p2));
            if (a != 0) {
                return a;
            }
            if (borderSide == 1) {
                return NumberComparator.compare(p.getX(), p2.getX());
            }
            if (borderSide == 2) {
                return NumberComparator.compare(p2.getX(), p.getX());
            }
            if (borderSide == 4) {
                return NumberComparator.compare(p.getY(), p2.getY());
            }
            return NumberComparator.compare(p2.getY(), p.getY());
        }
        
        // Returns the side of the rectangle border on which the point lies.
        private static int getBorderSide(final RectD rectD, final PointD p) {
            // The line y = rect.y is tested first, so a corner on it counts as 1 rather than 8.
            // Any point off the lines for 1, 2 and 8, including one not on the border at all,
            // yields 4.
            if (Math.abs(rectD.getY() - p.getY()) < 0.001) {
                return 1;
            }
            if (Math.abs(rectD.getY() + rectD.getHeight() - p.getY()) < 0.001) {
                return 2;
            }
            if (Math.abs(rectD.getX() - p.getX()) < 0.001) {
                return 8;
            }
            return 4;
        }
    }
    
    /**
     * Orders candidates by increasing weight, then by side code, then along the side in the same
     * directions as PointSideComparator; codes other than 1, 2 and 4 use the decreasing-y rule.
     */
    private static class PortCandidateComparator implements Comparator
    {
        public int compare(final Object o, final Object o2) {
            final PortAssignment constraint = ((PortCandidate)o).getConstraint();
            final PortAssignment constraint2 = ((PortCandidate)o2).getConstraint();
            final int a = NumberComparator.compare(constraint.getWeight(), constraint2.getWeight());
            if (a != 0) {
                return a;
            }
            final int side = constraint.getSide();
            final int a2 = NumberComparator.compare(side, constraint2.getSide());
            if (a2 != 0) {
                return a2;
            }
            if (side == 1) {
                return NumberComparator.compare(constraint.getX(), constraint2.getX());
            }
            if (side == 2) {
                return NumberComparator.compare(constraint2.getX(), constraint.getX());
            }
            if (side == 4) {
                return NumberComparator.compare(constraint.getY(), constraint2.getY());
            }
            return NumberComparator.compare(constraint2.getY(), constraint.getY());
        }
    }
    
    /**
     * Ties a split edge to the original edge it stands for; source is true when the split covers
     * the original's source end.
     */
    private static class EdgeInfo
    {
        private final boolean source;
        private final Edge edge;
        
        private EdgeInfo(final boolean source, final Edge edge) {
            this.source = source;
            this.edge = edge;
        }
        
        private boolean isSource() {
            return this.source;
        }
        
        private Edge getEdge() {
            return this.edge;
        }
    }
    
    /**
     * Wraps a candidate entry with a use counter that starts at the entry's priority. Allocation
     * decrements it and drops the candidate once it reaches zero or below, so a priority of 2 lets
     * two edge ends take the same candidate.
     */
    private static class PortCandidate implements PortCandidateList.Entry
    {
        private final PortAssignment constraint;
        private final int priority;
        int remainingUses;
        
        private PortCandidate(final PortCandidateList.Entry entry) {
            this.constraint = entry.getConstraint();
            this.remainingUses = entry.getPriority();
            this.priority = entry.getPriority();
        }
        
        public int getPriority() {
            return this.priority;
        }
        
        public PortAssignment getConstraint() {
            return this.constraint;
        }
    }
    
    /**
     * Holds one node's candidates in weight order plus an index from assignment to candidate;
     * selections consume use counts and remove a candidate from the list once exhausted.
     */
    private static class PortAllocator
    {
        private final ObjectList candidates;
        private final HashMap candidateIndex;
        
        public PortAllocator() {
            this(null);
        }
        
        /**
         * A null iterator, as from the public constructor, leaves both collections empty.
         */
        private PortAllocator(final Iterator iterator) {
            final boolean flag = LayoutGraph.FLAG;
            this.candidates = new ObjectList();
            this.candidateIndex = new HashMap();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    final PortCandidateList.Entry entry = (PortCandidateList.Entry)iterator.next();
                    final PortCandidate candidate = new PortCandidate(entry);
                    this.candidates.add(candidate);
                    // The index lets takeBestCandidate find the counter of an assignment that came
                    // from the per-edge list. If two entries have equal assignments, the later one
                    // wins in the index while both stay in the list.
                    this.candidateIndex.put(entry.getConstraint(), candidate);
                    if (flag) {
                        return;
                    }
                    if (flag) {
                        break;
                    }
                }
                // Sorting by PortCandidateComparator puts the lowest weights first, and
                // collectMatching returns constraints in this order.
                this.candidates.sort(new PortCandidateComparator());
            }
        }
        
        /**
         * Picks an assignment for the source end (b true) or the target end. With per-edge or node
         * assignments, the order is: those fitting the end's port constraint, then any still held
         * by this allocator, then one built from the constraint. Without them: the allocator's own
         * fitting candidates, then its next candidate by weight, then the constraint. The result
         * can be null, for instance when nothing fits and the end has no constraint.
         */
        private PortAssignment selectPortConstraint(final Edge edge, final boolean b, final LayoutGraph layoutGraph, final EdgeRoutingContext edgeRoutingContext) {
            final PortConstraint constraintContext = createConstraintContext(edge, layoutGraph, b);
            final PointD rel = getEndPointRel(edge, layoutGraph, b);
            final Collection portConstraints = collectPortConstraints(edge, layoutGraph, b, edgeRoutingContext);
            if (portConstraints != null && !portConstraints.isEmpty()) {
                final Collection filterCandidates = this.filterCandidates(portConstraints, constraintContext, rel);
                final PortAssignment matchedCandidate = filterCandidates.isEmpty() ? null : this.takeBestCandidate(filterCandidates);
                if (matchedCandidate == null) {
                    final PortAssignment bestCandidate = this.takeBestCandidate(this.filterAvailable(portConstraints));
                    if (bestCandidate == null) {
                        return createPortConstraint(constraintContext, layoutGraph, edge, b);
                    }
                    return bestCandidate;
                }
                return matchedCandidate;
            }
            final Collection collectMatching = this.collectMatching(constraintContext, rel);
            if (collectMatching.isEmpty()) {
                final PortAssignment nextCandidate = this.takeNextCandidate();
                if (nextCandidate == null) {
                    return createPortConstraint(constraintContext, layoutGraph, edge, b);
                }
                return nextCandidate;
            }
            return this.takeBestCandidate(collectMatching);
        }
        
        private static PortConstraint createConstraintContext(final Edge edge, final LayoutGraph layoutGraph, final boolean b) {
            return b ? PortConstraint.forSource(layoutGraph, edge) : PortConstraint.forTarget(layoutGraph, edge);
        }
        
        /**
         * Reads the per-edge collection from the provider saved before the context rebound the
         * assignment keys, since those keys now return the context's own lists. An empty or
         * missing collection falls back to every constraint in the end node's candidate list; null
         * when neither exists.
         */
        private static Collection collectPortConstraints(final Edge edge, final LayoutGraph layoutGraph, final boolean b, final EdgeRoutingContext edgeRoutingContext) {
            final boolean flag = LayoutGraph.FLAG;
            final DataProvider dataProvider = b ? edgeRoutingContext.getSavedSourceProvider() : edgeRoutingContext.getSavedTargetProvider();
            Collection list = null;
            if (dataProvider != null) {
                list = (Collection)dataProvider.get(edge);
            }
            Collection result;
            if (list == null || list.isEmpty()) {
                final PortCandidateList portProvider = getPortProvider(b ? edge.source() : edge.target(), layoutGraph);
                if (portProvider != null) {
                    list = new ArrayList();
                    final Iterator iterator = portProvider.iterator();
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        final PortCandidateList.Entry entry = (PortCandidateList.Entry)iterator.next();
                        result = list;
                        if (flag) {
                            return result;
                        }
                        result.add(entry.getConstraint());
                    } while (!flag);
                }
            }
            result = list;
            return result;
        }
        
        private static PortCandidateList getPortProvider(final Node node, final LayoutGraph layoutGraph) {
            final DataProvider dataProvider = layoutGraph.getDataProvider(PortCandidateList.KEY);
            if (dataProvider != null) {
                return (PortCandidateList)dataProvider.get(node);
            }
            return null;
        }
        
        /**
         * Keeps the collection's assignments that still have a candidate here, in candidate order.
         * An allocator without candidates returns the collection itself, so every assignment
         * counts as available.
         */
        private Collection filterAvailable(final Collection collection) {
            final boolean flag = LayoutGraph.FLAG;
            final ArrayList list = new ArrayList();
            if (this.candidates == null || this.candidates.isEmpty()) {
                return collection;
            }
            final HashSet set = new HashSet(collection);
            ArrayList result;
            for (final PortCandidate portCandidate : (Iterable<PortCandidate>)this.candidates) {
                final PortAssignment constraint = portCandidate.constraint;
                if (!set.contains(constraint)) {
                    continue;
                }
                result = list;
                if (flag) {
                    return result;
                }
                result.add(constraint);
                if (flag) {
                    break;
                }
            }
            result = list;
            return result;
        }
        
        /**
         * A null constraint keeps every assignment; otherwise only those for which matchesPort
         * holds, in collection order.
         */
        private Collection filterCandidates(final Collection collection, final PortConstraint portConstraint, final PointD point) {
            final boolean flag = LayoutGraph.FLAG;
            final ArrayList<PortAssignment> list = new ArrayList<PortAssignment>();
            for (final PortAssignment portAssignment : (Collection<PortAssignment>)collection) {
                if (portConstraint != null && !this.matchesPort(portAssignment, portConstraint, point)) {
                    continue;
                }
                list.add(portAssignment);
                if (flag) {
                    break;
                }
            }
            return list;
        }
        
        /**
         * Same filter as filterCandidates, applied to this allocator's remaining candidates in
         * weight order.
         */
        private Collection collectMatching(final PortConstraint portConstraint, final PointD point) {
            final boolean flag = LayoutGraph.FLAG;
            final ArrayList<PortAssignment> list = new ArrayList<PortAssignment>();
            for (final PortCandidate portCandidate : (Iterable<PortCandidate>)this.candidates) {
                final PortAssignment constraint = portCandidate.getConstraint();
                if (portConstraint != null && !this.matchesPort(constraint, portConstraint, point)) {
                    continue;
                }
                list.add(constraint);
                if (flag) {
                    break;
                }
            }
            return list;
        }
        
        /**
         * Fits when the constraint has no fixed point or the assignment's point equals the current
         * relative end point exactly, and when the constraint allows any side or names the side
         * the assignment reports at index 0. Example: a pointless constraint on side 2 accepts any
         * assignment whose first side is 2.
         */
        private boolean matchesPort(final PortAssignment portAssignment, final PortConstraint portConstraint, final PointD point) {
            final int sideAt = portAssignment.getSideAt((byte)0);
            final double n = portAssignment.hasPoint() ? portAssignment.getXAt((byte)0, 4) : 0.0;
            final double n2 = portAssignment.hasPoint() ? portAssignment.getYAt((byte)0, 4) : 0.0;
            return (!portConstraint.hasPoint() || (portAssignment.hasPoint() && n == point.x && n2 == point.y)) && (portConstraint.isAnySide() || sideAt == portConstraint.getSide());
        }
        
        // Takes the candidate with the lowest weight and removes it once it is used up.
        private PortAssignment takeNextCandidate() {
            // The scan keeps the first cell with the lowest weight by maximising the negated
            // weight under a strict comparison. Example: weights 3, 1, 1 select the first weight-1
            // cell. Returns null when no candidates remain.
            final boolean flag = LayoutGraph.FLAG;
            if (this.candidates.isEmpty()) {
                return null;
            }
            ListCell best = null;
            double n = -1.7976931348623157E308;
            ListCell cell = this.candidates.startCell();
            Object selected;
            while (true) {
                if (cell != null) {
                    final PortCandidate portCandidate = (PortCandidate)cell.getInfo();
                    selected = best;
                    if (flag) {
                        break;
                    }
                    if (selected == null) {
                        best = cell;
                    }
                    final double n2 = -portCandidate.getConstraint().getWeight();
                    if (n2 > n) {
                        n = n2;
                        best = cell;
                    }
                    cell = cell.nextCell();
                    if (!flag) {
                        continue;
                    }
                }
                selected = best.getInfo();
                break;
            }
            final PortCandidate portCandidate2 = (PortCandidate)selected;
            --portCandidate2.remainingUses;
            if (portCandidate2.remainingUses <= 0) {
                this.candidates.removeCell(best);
            }
            return portCandidate2.getConstraint();
        }
        
        /**
         * Returns the lowest-weight assignment in the collection, the first one on ties, skipping
         * those whose candidate is used up. An assignment with an indexed candidate consumes one
         * use; one without a candidate is returned with no bookkeeping. An empty collection, or
         * one with every assignment used up, gives null.
         */
        private PortAssignment takeBestCandidate(final Collection collection) {
            final boolean flag = LayoutGraph.FLAG;
            Object best = null;
            double n = -1.7976931348623157E308;
            final Iterator iterator = collection.iterator();
            Object found;
            while (true) {
                if (iterator.hasNext()) {
                    final PortAssignment portAssignment = (PortAssignment)iterator.next();
                    final PortCandidate portCandidate = (PortCandidate)this.candidateIndex.get(portAssignment);
                    if (portCandidate != null && portCandidate.remainingUses <= 0) {
                        continue;
                    }
                    // Weights become negatives so the largest value wins: weights 2 and 0.5 give
                    // -2 and -0.5, so 0.5 is kept.
                    final double n2 = -portAssignment.getWeight();
                    if (!(n2 > n)) {
                        continue;
                    }
                    n = n2;
                    found = portAssignment;
                    if (flag) {
                        break;
                    }
                    best = found;
                    if (!flag) {
                        continue;
                    }
                }
                found = this.candidateIndex.get(best);
                break;
            }
            final PortCandidate portCandidate2 = (PortCandidate)found;
            if (portCandidate2 != null) {
                --portCandidate2.remainingUses;
                if (portCandidate2.remainingUses <= 0) {
                    this.candidates.remove(portCandidate2);
                }
            }
            return (PortAssignment)best;
        }
    }
    
    /**
     * Per-run state shared by doLayout, alignEdgeEnds, runCoreLayout and removeTemporaryElements:
     * chosen assignments, handled edges, proxies, split edges and temporary nodes. It also holds
     * the providers it displaced from the graph.
     */
    private static class EdgeRoutingContext
    {
        private final LayoutGraph graph;
        /**
         * This and the next four fields hold the providers found under the node-lookup,
         * proxy-flag, proxy-mapping and both assignment keys before the constructor rebinds them;
         * restoreProviders puts them back.
         */
        private final DataProvider savedNodeMapper;
        private final DataProvider savedEdgeMapper;
        private final DataProvider savedPortMapper;
        private final DataProvider savedSourceProvider;
        private final DataProvider savedTargetProvider;
        /**
         * Proxy and bend nodes created during the run, all removed at the end of
         * removeTemporaryElements.
         */
        private final NodeList newNodes;
        /**
         * Split edges awaiting merge; removeReplacedEdge takes out the ones whose split is undone.
         */
        private final EdgeList pendingEdges;
        private final EdgeMap edgeInfos;
        private final NodeMap proxyNodes;
        /**
         * Maps an original edge to its latest split edge; a second split of the same edge
         * overwrites the entry.
         */
        private final EdgeMap replacedEdges;
        /**
         * Edges the core layouter may see; runCoreLayout also binds this map under the port key.
         */
        private final EdgeMap handledEdges;
        /**
         * Chosen assignment per edge end; createProxyNode and alignEdgeEnds consider only ends
         * present in these two maps.
         */
        private final EdgeMap sourceConstraints;
        private final EdgeMap targetConstraints;
        private final NodeMap proxyFlags;
        private final NodeMap proxyMapping;
        private final DataProvider nodeLookup;
        /**
         * One-element assignment lists per edge end, bound under the source and target assignment
         * keys, so a layouter reading those keys during the run sees the chosen ports.
         */
        private final EdgeMap sourcePointLists;
        private final EdgeMap targetPointLists;
        
        /**
         * Every map and list starts empty; the current providers are captured before any key is
         * rebound so none is lost.
         */
        private EdgeRoutingContext(final LayoutGraph layoutGraph) {
            this.graph = layoutGraph;
            this.savedNodeMapper = layoutGraph.getDataProvider(LayoutDataKeys.NODE_LOOKUP_KEY);
            this.savedEdgeMapper = layoutGraph.getDataProvider(LayoutDataKeys.PROXY_FLAG_KEY);
            this.savedPortMapper = layoutGraph.getDataProvider(LayoutDataKeys.PROXY_MAPPING_KEY);
            this.savedSourceProvider = layoutGraph.getDataProvider(PortAssignment.SOURCE_ASSIGNMENT_KEY);
            this.savedTargetProvider = layoutGraph.getDataProvider(PortAssignment.TARGET_ASSIGNMENT_KEY);
            // Answers with what the saved node lookup gives, or with the key itself when there is
            // no saved lookup or it yields null.
            this.nodeLookup = new ObjectDataProvider() {
                public Object get(final Object key) {
                    if (EdgeRoutingContext.this.savedNodeMapper != null && EdgeRoutingContext.this.savedNodeMapper.get(key) != null) {
                        return EdgeRoutingContext.this.savedNodeMapper.get(key);
                    }
                    return key;
                }
            };
            layoutGraph.addDataProvider(LayoutDataKeys.PROXY_FLAG_KEY, this.proxyFlags = DataProviderFactory.createNodeMap());
            layoutGraph.addDataProvider(LayoutDataKeys.PROXY_MAPPING_KEY, this.proxyMapping = DataProviderFactory.createNodeMap());
            layoutGraph.addDataProvider(LayoutDataKeys.NODE_LOOKUP_KEY, this.nodeLookup);
            this.sourcePointLists = DataProviderFactory.createEdgeMap();
            this.targetPointLists = DataProviderFactory.createEdgeMap();
            // From here on the assignment keys return the context's lists, which is why
            // collectPortConstraints reads the saved providers instead.
            layoutGraph.addDataProvider(PortAssignment.SOURCE_ASSIGNMENT_KEY, this.sourcePointLists);
            layoutGraph.addDataProvider(PortAssignment.TARGET_ASSIGNMENT_KEY, this.targetPointLists);
            this.newNodes = new NodeList();
            this.pendingEdges = new EdgeList();
            this.edgeInfos = DataProviderFactory.createEdgeMap();
            this.replacedEdges = DataProviderFactory.createEdgeMap();
            this.proxyNodes = DataProviderFactory.createNodeMap();
            this.handledEdges = DataProviderFactory.createEdgeMap();
            this.sourceConstraints = DataProviderFactory.createEdgeMap();
            this.targetConstraints = DataProviderFactory.createEdgeMap();
        }
        
        // Creates a node enclosing the given node, enlarged by the smallest distance to the opposite ends of its constrained edges.
        private Node createProxyNode(final Node node, final LayoutGraph graph) {
            final boolean flag = LayoutGraph.FLAG;
            // The enlargement starts at 50 and shrinks to the smallest positive distance toward
            // the far end of any constrained edge; b records whether the node has any constrained
            // end at all.
            double n = 50.0;
            boolean b = false;
            final EdgeCursor edgeCursor = node.edges();
            boolean result;
            while (true) {
                if (edgeCursor.ok()) {
                    final Edge edge = edgeCursor.edge();
                    result = edge.source().equals(node);
                    if (flag) {
                        break;
                    }
                    Label_check: {
                        if (result) {
                            if (this.sourceConstraints.get(edge) == null) {
                                break Label_check;
                            }
                            b = true;
                            final double nodeDistance = getNodeDistance(graph, node, edge.target());
                            // A distance of 0.001 or less does not shrink the proxy; the edge is
                            // marked handled instead, so alignEdgeEnds leaves it whole.
                            if (nodeDistance > 0.001) {
                                n = Math.min(nodeDistance, n);
                                if (!flag) {
                                    break Label_check;
                                }
                            }
                            this.handledEdges.setBool(edge, true);
                            if (!flag) {
                                break Label_check;
                            }
                        }
                        if (this.targetConstraints.get(edge) != null) {
                            b = true;
                            final double nodeDistance2 = getNodeDistance(graph, node, edge.source());
                            if (nodeDistance2 > 0.001) {
                                n = Math.min(nodeDistance2, n);
                                if (flag) {
                                    this.handledEdges.setBool(edge, true);
                                }
                            }
                            else {
                                this.handledEdges.setBool(edge, true);
                            }
                        }
                    }
                    edgeCursor.next();
                    if (!flag) {
                        continue;
                    }
                }
                result = b;
                break;
            }
            if (!result) {
                return null;
            }
            final Node node2 = graph.createNode();
            final NodeLayout nodeLayout = graph.getNodeLayout(node);
            // nodeDistance already divided by the square root of two, and dividing again makes the
            // margin a quarter of the rectangle distance. Example: distance 40 gives about 14.14,
            // then a margin of 10, so a 100 by 60 node at (0,0) gets a 120 by 80 proxy at
            // (-10,-10).
            final double n2 = n / Math.sqrt(2.0);
            graph.setSize(node2, nodeLayout.getWidth() + 2.0 * n2, nodeLayout.getHeight() + 2.0 * n2);
            graph.setLocation(node2, nodeLayout.getX() - n2, nodeLayout.getY() - n2);
            this.proxyNodes.set(node, node2);
            this.proxyFlags.setBool(node2, true);
            // Maps the node to what the node lookup gives for its proxy, which is the proxy itself
            // unless the saved lookup knows it.
            this.proxyMapping.set(node, this.nodeLookup.get(node2));
            this.newNodes.add(node2);
            return node2;
        }
        
        public void markHandled(final Edge edge) {
            this.handledEdges.setBool(edge, true);
        }
        
        /**
         * Any stored value counts as handled.
         */
        public boolean isHandled(final Edge edge) {
            return this.handledEdges.get(edge) != null;
        }
        
        public boolean hasSourceConstraint(final Edge edge) {
            return this.sourceConstraints.get(edge) != null;
        }
        
        public boolean hasTargetConstraint(final Edge edge) {
            return this.targetConstraints.get(edge) != null;
        }
        
        /**
         * Undoes an earlier split of this edge: the recorded split edge leaves the pending list
         * and the graph, while its bend node stays in newNodes and is removed with the other
         * temporary nodes.
         */
        public void removeReplacedEdge(final Edge edge, final LayoutGraph layoutGraph) {
            final Edge edge2 = (Edge)this.replacedEdges.get(edge);
            if (edge2 != null) {
                this.pendingEdges.remove(edge2);
                layoutGraph.removeEdge(edge2);
            }
        }
        
        /**
         * A one-by-one node centred on the cut point gives the split edge a concrete end; it is
         * queued in newNodes for removal.
         */
        private Node createBendNode(final LayoutGraph layoutGraph, final PointD p) {
            final Node obj = layoutGraph.createNode();
            layoutGraph.setSize(obj, 1.0, 1.0);
            layoutGraph.setCenter(obj, p);
            this.newNodes.add(obj);
            return obj;
        }
        
        /**
         * Creates the split edge in the original's direction: node to bend node for a source end,
         * bend node to node for a target end. The split edge is handled, pending, and linked to
         * the original through edgeInfos and replacedEdges. At the node it keeps the original's
         * assignment, also applied at once as a relative offset. At the bend node it gets the side
         * from createPortsOnBorder for the proxy layout passed in as nodeLayout.
         */
        private void addSplitEdges(final Edge edge, final Node node, final NodeLayout nodeLayout, final Node node2, final LayoutGraph graph) {
            if (node.equals(edge.source())) {
                final Edge edge2 = graph.createEdge(node, node2);
                final PointD center = graph.getCenter(node2);
                graph.setTargetPointAbs(edge2, center);
                this.markHandled(edge2);
                this.pendingEdges.add(edge2);
                this.edgeInfos.set(edge2, new EdgeInfo(true, edge));
                this.replacedEdges.set(edge, edge2);
                applyPortOffset(edge2, node, (PortAssignment)this.sourceConstraints.get(edge), graph, true);
                final ArrayList list = new ArrayList();
                if (this.sourceConstraints.get(edge) != null) {
                    list.add(this.sourceConstraints.get(edge));
                }
                this.sourcePointLists.set(edge2, list);
                this.targetPointLists.set(edge2, createPortsOnBorder(center, nodeLayout));
                if (!LayoutGraph.FLAG) {
                    return;
                }
            }
            final Edge edge3 = graph.createEdge(node2, node);
            final PointD center2 = graph.getCenter(node2);
            graph.setSourcePointAbs(edge3, center2);
            this.markHandled(edge3);
            this.pendingEdges.add(edge3);
            this.edgeInfos.set(edge3, new EdgeInfo(false, edge));
            this.replacedEdges.set(edge, edge3);
            applyPortOffset(edge3, node, (PortAssignment)this.targetConstraints.get(edge), graph, false);
            final ArrayList list2 = new ArrayList();
            if (this.targetConstraints.get(edge) != null) {
                list2.add(this.targetConstraints.get(edge));
            }
            this.sourcePointLists.set(edge3, createPortsOnBorder(center2, nodeLayout));
            this.targetPointLists.set(edge3, list2);
        }
        
        // Returns a port assignment for the side of the node border that the point lies on.
        private static Collection createPortsOnBorder(final PointD p, final NodeLayout nodeLayout) {
            // dx and dy are the point's offsets from the layout's centre. The line x = layout x
            // yields side 4, the opposite line yields 8, y = layout y yields 2 and the opposite
            // line yields 1, so the code is the opposite of what getBorderSide gives; only the
            // first match is returned. Example: layout at (0,0), 100 by 40, point (0,20) gives dx
            // = -50, so side 4. A point off every line by more than 0.001 throws.
            final boolean flag = LayoutGraph.FLAG;
            final double n = p.getX() - nodeLayout.getX() - nodeLayout.getWidth() * 0.5;
            final double n2 = p.getY() - nodeLayout.getY() - nodeLayout.getHeight() * 0.5;
            final ArrayList list = new ArrayList();
            if (Math.abs(n + nodeLayout.getWidth() * 0.5) < 0.001) {
                list.add(PortAssignment.create(0.0, 0.0, 4));
                if (!flag) {
                    return list;
                }
            }
            if (Math.abs(n - nodeLayout.getWidth() * 0.5) < 0.001) {
                list.add(PortAssignment.create(0.0, 0.0, 8));
                if (!flag) {
                    return list;
                }
            }
            if (Math.abs(n2 + nodeLayout.getHeight() * 0.5) < 0.001) {
                list.add(PortAssignment.create(0.0, 0.0, 2));
                if (!flag) {
                    return list;
                }
            }
            if (Math.abs(n2 - nodeLayout.getHeight() * 0.5) < 0.001) {
                list.add(PortAssignment.create(0.0, 0.0, 1));
                if (!flag) {
                    return list;
                }
            }
            throw new IllegalArgumentException("The port is not on the group node border.");
        }
        
        /**
         * Reads the side of the first assignment listed for the opposite end of a split edge. For
         * a source split (b true) that is the target list, which holds the bend-node port from
         * createPortsOnBorder.
         */
        private int getPortCode(final LayoutGraph layoutGraph, final Edge edge, final boolean b) {
            return ((PortAssignment)((List)(b ? layoutGraph.getDataProvider(PortAssignment.TARGET_ASSIGNMENT_KEY) : layoutGraph.getDataProvider(PortAssignment.SOURCE_ASSIGNMENT_KEY)).get(edge)).get(0)).getSide();
        }
        
        public EdgeMap getHandledEdges() {
            return this.handledEdges;
        }
        
        public EdgeList getPendingEdges() {
            return this.pendingEdges;
        }
        
        public EdgeInfo getEdgeInfo(final Edge edge) {
            return (EdgeInfo)this.edgeInfos.get(edge);
        }
        
        /**
         * Stores the assignment twice: as a one-element list that the graph's source assignment
         * key returns during the run, and alone for hasSourceConstraint, createProxyNode and
         * doLayout.
         */
        public void setSourceConstraint(final Edge edge, final PortAssignment portAssignment) {
            final ArrayList<PortAssignment> list = new ArrayList<PortAssignment>();
            list.add(portAssignment);
            this.sourcePointLists.set(edge, list);
            this.sourceConstraints.set(edge, portAssignment);
        }
        
        public void setTargetConstraint(final Edge edge, final PortAssignment portAssignment) {
            final ArrayList<PortAssignment> list = new ArrayList<PortAssignment>();
            list.add(portAssignment);
            this.targetPointLists.set(edge, list);
            this.targetConstraints.set(edge, portAssignment);
        }
        
        public PortAssignment getSourceConstraint(final Edge edge) {
            return (PortAssignment)this.sourceConstraints.get(edge);
        }
        
        public PortAssignment getTargetConstraint(final Edge edge) {
            return (PortAssignment)this.targetConstraints.get(edge);
        }
        
        /**
         * Each of the five keys gets its saved provider back, or is removed when there was none,
         * so for these keys the graph ends the run as it began.
         */
        private void restoreProviders() {
            final boolean flag = LayoutGraph.FLAG;
            if (this.savedNodeMapper != null) {
                this.graph.addDataProvider(LayoutDataKeys.NODE_LOOKUP_KEY, this.savedNodeMapper);
                if (flag) {
                    this.graph.removeDataProvider(LayoutDataKeys.NODE_LOOKUP_KEY);
                }
            }
            else {
                this.graph.removeDataProvider(LayoutDataKeys.NODE_LOOKUP_KEY);
            }
            if (this.savedEdgeMapper != null) {
                this.graph.addDataProvider(LayoutDataKeys.PROXY_FLAG_KEY, this.savedEdgeMapper);
                if (flag) {
                    this.graph.removeDataProvider(LayoutDataKeys.PROXY_FLAG_KEY);
                }
            }
            else {
                this.graph.removeDataProvider(LayoutDataKeys.PROXY_FLAG_KEY);
            }
            if (this.savedPortMapper != null) {
                this.graph.addDataProvider(LayoutDataKeys.PROXY_MAPPING_KEY, this.savedPortMapper);
                if (flag) {
                    this.graph.removeDataProvider(LayoutDataKeys.PROXY_MAPPING_KEY);
                }
            }
            else {
                this.graph.removeDataProvider(LayoutDataKeys.PROXY_MAPPING_KEY);
            }
            if (this.savedSourceProvider != null) {
                this.graph.addDataProvider(PortAssignment.SOURCE_ASSIGNMENT_KEY, this.savedSourceProvider);
                if (flag) {
                    this.graph.removeDataProvider(PortAssignment.SOURCE_ASSIGNMENT_KEY);
                }
            }
            else {
                this.graph.removeDataProvider(PortAssignment.SOURCE_ASSIGNMENT_KEY);
            }
            if (this.savedTargetProvider != null) {
                this.graph.addDataProvider(PortAssignment.TARGET_ASSIGNMENT_KEY, this.savedTargetProvider);
                if (!flag) {
                    return;
                }
            }
            this.graph.removeDataProvider(PortAssignment.TARGET_ASSIGNMENT_KEY);
        }
        
        public NodeList getNewNodes() {
            return this.newNodes;
        }
        
        /**
         * Null for nodes that received no proxy.
         */
        public Node getProxyNode(final Node node) {
            return (Node)this.proxyNodes.get(node);
        }
        
        /**
         * These two getters expose the assignment providers the graph had before the constructor
         * rebound the assignment keys.
         */
        public DataProvider getSavedSourceProvider() {
            return this.savedSourceProvider;
        }
        
        public DataProvider getSavedTargetProvider() {
            return this.savedTargetProvider;
        }
    }
}
