/*
 * Lays out series-parallel graphs as an AbstractLayouter whose core run first checks the graph
 * and, on success, obtains a decomposition tree in a GraphBase. Each tree vertex gets a
 * DecompositionNode (parallel, series or basic, wrapped by the router) that computes PortBoxes for
 * it. The tree is processed children-first to lay out nodes and then root-first to add up offsets,
 * after which label offsets are shifted, edges are routed and marker nodes removed. State shared
 * across one run lives in decompositionMap, graphInfo and a LayoutContext. An optional
 * EdgeCenterComparator temporarily replaces the caller's out-edge comparator data provider, which
 * is restored at the end.
 */
package layout.seriesparallel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.GraphStructureException;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.ComparatorDataProvider;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.NumberComparator;
import dalrarel.graph.algo.GraphInfo;
import dalrarel.graph.algo.TreeHelper;
import dalrarel.graph.geom.PointCursor;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.PointPath;
import dalrarel.layout.grouping.GroupHierarchy;
import dalrarel.layout.mapping.AbstractLayouter;
import dalrarel.layout.mapping.CoreLayouterHolder;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.LabelKeys;
import dalrarel.layout.mapping.LabelLayout;
import dalrarel.layout.mapping.LabelLayoutTranslator;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.NodeLayout;
import dalrarel.layout.mapping.OrientationLayouter;
import dalrarel.layout.mapping.PortConstraint;
import dalrarel.layout.mapping.PostLayouter;

public class SeriesParallelLayouter2 extends AbstractLayouter {

  public static final String EDGE_LAYOUT_DESCRIPTOR_DPKEY = "y.layout.seriesparallel.SeriesParallelLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";
  /**
   * Data provider key read at the start of doLayoutCore, overwritten there when the edge
   * comparator option is on, and reinstated from the saved value in the finally block.
   */
  public static final Object OUT_EDGE_COMPARATOR_DPKEY = "y.layout.seriesparallel.SeriesParallelLayouter.OUT_EDGE_COMPARATOR_DPKEY";
  public static final Object PORT_ASSIGNMENT_DPKEY = "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";

  /**
   * Values for setMode; the constructor starts at MODE_NONE and setMode stores any byte unchecked.
   */
  public static final byte MODE_NONE = 0;
  public static final byte MODE_ONE = 1;
  public static final byte MODE_TWO = 2;

  /**
   * Tolerance used in translateSubtree: when the last point before a marker node lies within this
   * x distance of the marker's center, no extra bend is inserted.
   */
  private static final double EPSILON = 1e-5d;

  /**
   * Optional stage: setStageEnabled appends or removes it, and the stage parameter and data
   * accessors delegate to its edge layouter and edge subset key.
   */
  private final SeriesParallelLayouter core;

  /**
   * Created fresh at the start of each doLayoutCore and set to null in its finally block; it
   * caches one DecompositionNode per tree vertex so findOrCreateNode builds each only once per
   * run.
   */
  private NodeMap decompositionMap;

  private PortLayouter decomposer;
  private Comparator comparator;
  private byte mode;
  private double nodeDistance;
  private double ratio;
  private double offset;
  private boolean nodeLabelingEnabled;
  private boolean edgeLabelingEnabled;
  /**
   * Fetched after the graph passes the test; layoutNode calls check() on it before laying out each
   * tree vertex.
   */
  private GraphInfo graphInfo;
  private Preprocessor preprocessor;
  private double spacing;
  private double verticalSpacing;
  private double handleSpacing;
  private double balance;
  private boolean hideGroupNodes;
  private boolean stageEnabled;
  private boolean useEdgeComparator;
  public static boolean debug;

  /**
   * hideGroupNodes starts as true, so setGroupNodeHidingEnabled receives false; the orientation
   * layouter has mirroring switched off.
   */
  public SeriesParallelLayouter2() {
    // set defaults
    this.nodeDistance = 30;
    this.ratio = 0.25;
    this.offset = 10;
    this.spacing = 10;
    this.verticalSpacing = 10;
    this.handleSpacing = 5;
    this.balance = 0.5;
    this.hideGroupNodes = true;
    this.decomposer = new EdgePortLayouter((byte) 1);
    this.comparator = new DefaultEdgeComparator();
    this.mode = MODE_NONE;
    this.setGroupNodeHidingEnabled(!hideGroupNodes);
    OrientationLayouter ol = new OrientationLayouter();
    ol.setMirroring(false);
    setOrientationLayouter(ol);
    this.preprocessor = new Preprocessor();
    this.core = new SeriesParallelLayouter();
  }

  /**
   * Runs the same test as doLayoutCore but with null instead of a tree to fill, then writes back
   * the router's changes and disposes router and context before returning the result.
   */
  protected boolean canLayoutCore(final LayoutGraph graph) {
    LayoutContext context = new LayoutContext(graph, this);
    SeriesParallelRouter router = new SeriesParallelRouter(graph, context);
    boolean result = testSeriesParallel(graph, null, router);
    router.applyChanges(graph);
    router.dispose();
    context.dispose();
    return result;
  }

  /**
   * Returns false for null or empty graphs and, for grouped graphs, as soon as a group node has
   * any incident edge; group nodes with no edges do not fail the test. The final decision comes
   * from SeriesParallelTester, which receives gb, the graph doLayoutCore later reads as the
   * decomposition tree.
   */
  private boolean testSeriesParallel(LayoutGraph graph, LayoutGraph gb, SeriesParallelRouter router) {
	  boolean b=debug;
    if(graph == null || graph.isEmpty()) {
      return false;
    }
    boolean result;
    if(!GroupHierarchy.isFlat(graph)) {
      GroupHierarchy gh = new GroupHierarchy(graph);
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if(b) return (result = gh.isGroupNode(nc.node()));
        if((result = gh.isGroupNode(nc.node())) && nc.node().degree() > 0) {
          return false;
        }
      }
      gh.dispose();
    }
    result = SeriesParallelTester.test(graph, gb, router);
    return result;
  }

  protected void doLayoutCore(final LayoutGraph graph) {
    // Zero or one node leaves the graph unchanged.
    if(graph.nodeCount() < 2) {
      //no need to layout anything for graphs with fewer than two nodes
      return;
    }


    decompositionMap = DataProviderFactory.createNodeMap();

    // Saved before the comparator option can overwrite this key, so the finally block can put the
    // caller's provider back.
    DataProvider idp = graph.getDataProvider(OUT_EDGE_COMPARATOR_DPKEY);

    LayoutContext context = new LayoutContext(graph, this);
    SeriesParallelRouter downRouter = context.getRouter();

    GraphBase gb = new GraphBase();
    // The router's changes are written back to the graph before the exception is thrown.
    if(!testSeriesParallel(graph, gb, downRouter)) {
      downRouter.applyChanges(graph);
      throw new GraphStructureException("Graph is not series-parallel");
    }

    graphInfo = GraphInfo.getInstance(graph);

    // The comparator reads the current node coordinates and the decomposition tree at this point,
    // so it orders edges by the geometry before arrangement.
    if (isUseEdgeComparator()) {
      EdgeCenterComparator edgeCenterComparator = new EdgeCenterComparator(graph, gb);
      graph.addDataProvider(OUT_EDGE_COMPARATOR_DPKEY, ComparatorDataProvider.create(edgeCenterComparator));
    }
    downRouter.processPending();

    // Checked after the pending router work; an empty graph disposes the router and ends the run
    // here.
    if(graph.isEmpty()) {
      downRouter.dispose();
      return;
    }

    try {
      // A single edge skips the tree and uses a direct placement; the return still runs the
      // finally block.
      if (graph.edgeCount() == 1) {
        layoutSingleEdge(graph, context);
        return;
      }

      // obtain the root node
      Node root = TreeHelper.findRoot(gb);

      // Depths are computed on the decomposition tree, and the hidden group nodes mapped to its
      // nodes, before nodes are arranged.
      downRouter.mapPendingNodes(gb, root);

      // Node arrangement must finish before offsets are turned into label positions and before the
      // router builds edge routes from the port boxes.
      arrangeNodes(root, context);
      applyOffsets(graph, context);

      downRouter.processPendingReverse();
      downRouter.applyEdgeRouting(graph, context);

      // Router changes are written back before marker nodes are removed, since translateSubtree
      // has by then copied each marker's two edge halves into the original edge.
      downRouter.applyChanges(graph);

      // remove edge markers
      removeDummyNodes(graph, context);

      new PostLayouter().doLayout(graph);
    } finally {
      // Clears the comparator this run may have installed, then reinstates the caller's provider
      // if one existed.
      graph.removeDataProvider(OUT_EDGE_COMPARATOR_DPKEY);
      if(idp!=null) graph.addDataProvider(OUT_EDGE_COMPARATOR_DPKEY, idp);
      context.dispose();
      decompositionMap = null;
    }
  }

  /**
   * Marker nodes are collected first and removed in a second loop, so the node cursor is not
   * walked while nodes are deleted.
   */
  private static void removeDummyNodes(LayoutGraph graph, LayoutContext context) {
  	boolean b=debug;
    NodeMap markers = context.getMarkers();
    NodeList markerList = new NodeList();
    for(NodeCursor dc = graph.nodes(); dc.ok(); dc.next()) {
      boolean ok = (markers.get(dc.node()) instanceof EdgeMarker);
      if(b) {
        if(ok) {
          graph.removeNode(dc.node());
        }
        return;
      }
      if(ok) {
        markerList.add(dc.node());
      }
    }
    for(NodeCursor nc = markerList.nodes(); nc.ok(); nc.next()) {
      graph.removeNode(nc.node());
      if(b) break;
    }
  }

  /**
   * Builds port boxes for the source with one out-port and for the target with one in-port, aligns
   * each node, centers the target boxes under the source boxes horizontally, then moves them below
   * with the gap computed next.
   */
  private void layoutSingleEdge(LayoutGraph graph, LayoutContext context) {
    Edge edge = graph.firstEdge();

    //align edge vertically
    EdgeShifter.alignVertically(graph, edge);

    Node sourceNode = edge.source();
    PortBoxes sourcePortBoxes = context.createPortBoxes(sourceNode);
    sourcePortBoxes.init(sourceNode, graph);
    sourcePortBoxes.getOutPorts().add(new PortBoxes.PortBox(edge, graph.getSourcePointAbs(edge)));
    PortBoxes.BoxBounds sourcePortBounds = sourcePortBoxes.getBounds();

    Node targetNode = edge.target();
    PortBoxes targetPortBoxes = context.createPortBoxes(targetNode);
    targetPortBoxes.init(targetNode, graph);
    targetPortBoxes.getInPorts().add(new PortBoxes.PortBox(edge, graph.getTargetPointAbs(edge)));
    PortBoxes.BoxBounds targetPortBounds = targetPortBoxes.getBounds();

    NodeShifter.alignNode(sourceNode, null, targetPortBoxes, context);
    NodeShifter.alignNode(targetNode, sourcePortBoxes, null, context);

    // align the target boxes horizontally with the source boxes
    targetPortBoxes.translate(sourcePortBounds.getCenterX() - targetPortBounds.getCenterX(), 0);

    // compute the vertical offset
    Preprocessor pre = context.getPreprocessor(edge);
    // The required gap is the largest of the context minimum and the three preprocessor lengths,
    // minus the room the boxes already leave below the source ports and above the target ports,
    // and never below zero. E.g. minimum 20, lengths 10, 30, 15 give 30; with 8 below the source
    // ports and 5 above the target ports the gap is 30 - 8 - 5 = 17.
    double minSpacing = Math.max(0.0d, Math.max(context.getMinSpacing(), Math.max(pre.getSourceLength(), Math.max(pre.getMinLength(), pre.getTargetLength()))) - (sourcePortBoxes.getMaxY() - sourcePortBounds.getMaxY()) - (targetPortBounds.getMinY() - targetPortBoxes.getMinY()));

    //place target port boxes beneath the source
    targetPortBoxes.translate(0.0d, sourcePortBoxes.getMaxY() + minSpacing - targetPortBoxes.getMinY());

    NodeShifter.alignBoxes(sourcePortBoxes, targetPortBoxes, sourcePortBoxes, context);
    applyOffsets(graph, context);
  }

  /**
   * The order from topologicalOrder puts children before parents, so the first loop lays out every
   * tree vertex after its children, and the second loop, running backwards, visits parents first.
   * Comparators are installed between rollbackPending and commitPending on the router.
   */
  private void arrangeNodes(Node root, LayoutContext context) {
  	boolean b=debug;
    Node[] topologicOrder = topologicalOrder(root);

    SeriesParallelRouter router = context.getRouter();
    router.rollbackPending();
    installComparators(context);
    router.commitPending();

    EdgeShifter.normalize(context.getGraph(), false);
    for(int i = 0; i < topologicOrder.length; i++) {
      Node n = topologicOrder[i];
    	// Before a vertex is laid out, the boxes of its out-edge targets are reset to their base
    	// offsets; afterwards they are rewritten relative to those bases.
    	restoreOffsets(n, context);
      context.setPortBoxes(n, layoutNode(n, context));
    	subtractOffsets(n, context);
        if(b) break;
    }

    for(int i = topologicOrder.length - 1; i >= 0; i--) {
      Node n = topologicOrder[i];
      double dx=0;
      double dy=0;
    	// A non-root vertex adds the accumulated offset of the source of its single in-edge;
    	// because that source was handled earlier in this loop, offsets add up from the root down.
    	// E.g. root (10,0), child (5,20) becomes (15,20), grandchild (0,30) becomes (15,50).
    	if (n!=root) {
        Edge e = n.firstInEdge();
        PortBoxes parentPB = context.getPortBoxes(e.source());
        dx = parentPB.getOffsetX();
        dy = parentPB.getOffsetY();
    	}
    	PortBoxes pb = context.getPortBoxes(n);
      pb.setOffsetX(pb.getOffsetX() + dx);
      pb.setOffsetY(pb.getOffsetY() + dy);
      translateSubtree(n, dx, dy, context);
        if(b) break;
    }
  }

  /**
   * For each node whose context supplies a comparator, sorts its edges by comparing the original
   * edges the context maps them to, so a comparator written for input edges can order the edges of
   * the working graph.
   */
  private static void installComparators(LayoutContext context) {
	  	boolean b=debug;
    NodeCursor nc = context.getGraph().nodes();
    while (nc.ok()) {
      Node n = nc.node();
      final Comparator comparator = context.getComparator(n);
      if(comparator != null){
        n.sortEdges(new Comparator() {
          public int compare(Object o1, Object o2) {
            Edge e1 = context.getOriginalEdge((Edge)o1);
            Edge e2 = context.getOriginalEdge((Edge)o2);
            return comparator.compare(e1, e2);
          }
        });
      }
      nc.next();
        if(b) break;
    }
  }

  private void applyOffsets(LayoutGraph graph, LayoutContext context) {
    translateNodeData(graph, graph.nodes());
    translateEdgeData(graph, context);
  }

  /**
   * Shifts each node label's offset by its node's center; e.g. a node at (100,50) of size 40x20
   * with label offset (-10,15) gives (110,75). Does nothing when no node label provider is
   * registered, and skips nodes whose label array is null.
   */
  private void translateNodeData(LayoutGraph graph, NodeCursor nc) {
  	boolean b=debug;
    DataProvider labelLayouts = graph.getDataProvider(LabelKeys.NODE_LABEL_DPKEY);
    if(labelLayouts != null) {
      for(; nc.ok(); nc.next()) {
        Node node = nc.node();
        NodeLayout layout = graph.getNodeLayout(node);
        LabelLayout[] labels = (LabelLayout[])labelLayouts.get(node);
        if(labels != null) {
          for(int i = 0; i < labels.length; i++) {
            LabelLayout l = labels[i];
            double x = layout.getX() + layout.getWidth() * 0.5;
            double y = layout.getY() + layout.getHeight() * 0.5;
            l.setOffset(l.getOffsetX() + x, l.getOffsetY() + y);
        if(b) break;
          }
        }
        if(b) break;
      }
    }
  }

  /**
   * Shifts each edge label's offset by a node's top-left corner: the layout of edge.source(), held
   * in targetLayout, when the label's port constraint is located or free, otherwise the layout of
   * edge.target(), held in sourceLayout. E.g. a free label at (5,10) on an edge whose source sits
   * at (40,0) becomes (45,10). Each label is then passed to the context's label updater.
   */
  private void translateEdgeData(LayoutGraph graph, LayoutContext context) {
  	boolean b=debug;
    DataProvider labelLayouts = graph.getDataProvider(LabelKeys.EDGE_LABEL_DPKEY);
    if(labelLayouts != null) {
      for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        NodeLayout sourceLayout = graph.getNodeLayout(edge.target());
        NodeLayout targetLayout = graph.getNodeLayout(edge.source());
        LabelLayout[] labels = (LabelLayout[])labelLayouts.get(edge);
        if(labels != null) {
          for(int i = 0; i < labels.length; i++) {
            LabelLayout l = labels[i];
            double x = l.getOffsetX();
            double y = l.getOffsetY();
            PortConstraint port = l.getPortConstraint();
            boolean portLocated = port.isLocated();
        if(b) break;
            if(portLocated || port.isFree()) {
              l.setOffset(x + targetLayout.getX(), y + targetLayout.getY());
              if(b){
                l.setOffset(x + sourceLayout.getX(), y + sourceLayout.getY());
              }
            } else {
              l.setOffset(x + sourceLayout.getX(), y + sourceLayout.getY());
            }
            context.getLabelUpdater().update(graph, l);
        if(b) break;
          }
        }
        if(b) break;
      }
    }
  }

  /**
   * Resets the boxes of each out-edge target of node to their base offsets; targets without boxes
   * yet are skipped.
   */
  private void restoreOffsets(Node node, LayoutContext context) {
  	boolean b=debug;
    Edge lastEdge = node.firstOutEdge();
    while (lastEdge != null) {
      PortBoxes parentBoxes = context.getPortBoxes(lastEdge.target());
      if (parentBoxes != null) {
        parentBoxes.setOffsetX(parentBoxes.getBaseOffsetX());
        parentBoxes.setOffsetY(parentBoxes.getBaseOffsetY());
      }
      lastEdge = lastEdge.nextOutEdge();
        if(b) break;
    }
  }

  /**
   * Replaces the offset of each out-edge target's boxes with its base offset minus the offset it
   * holds after node was laid out; e.g. base (0,0) and offset (12,40) give (-12,-40).
   */
  private void subtractOffsets(Node node, LayoutContext context) {
	  	boolean b=debug;
    Edge lastEdge = node.firstOutEdge();
    while (lastEdge != null) {
      PortBoxes parentBoxes = context.getPortBoxes(lastEdge.target());
      if (parentBoxes != null) {
        parentBoxes.setOffsetX(parentBoxes.getBaseOffsetX() - parentBoxes.getOffsetX());
        parentBoxes.setOffsetY(parentBoxes.getBaseOffsetY() - parentBoxes.getOffsetY());
      }
      lastEdge = lastEdge.nextOutEdge();
        if(b) break;
    }
  }

  /**
   * Moves the port boxes of n by (dx,dy); then, for each child that carries an EdgeMarker, builds
   * the original edge's route from the marker's two edge halves: the incoming half's source point
   * and bends, an optional bend at the marker center, the outgoing half's bends and its target
   * point.
   */
  private void translateSubtree(Node n, double dx, double dy, LayoutContext context){
  	boolean b=debug;
  	PortBoxes nodePortBoxes = context.getPortBoxes(n);
  	nodePortBoxes.translate(dx, dy);
    LayoutGraph graph = context.getGraph();
    DataProvider edgeLabels = graph.getDataProvider(LabelKeys.EDGE_LABEL_DPKEY);
    NodeCursor nc = nodePortBoxes.getChildren();
    while(nc.ok()){
      Node child = nc.node();
      Object desc = context.getMarkers().get(child);
      if(desc instanceof EdgeMarker){
        Edge edge = ((EdgeMarker)desc).getEdge();
        EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
        EdgeLayout firstLayout = graph.getEdgeLayout(child.firstInEdge());
        edgeLayout.setSourcePoint(firstLayout.getSourcePoint());
        // Starting from the source point means a half without bends compares the source point
        // itself against the marker center; e.g. x 50 against center x 80 adds a bend at the
        // center.
        PointD lastPoint = firstLayout.getSourcePoint();
        for (int i = 0; i < firstLayout.pointCount(); i++) {
          PointD point = firstLayout.getPoint(i);
          edgeLayout.addPoint(point.getX(), point.getY());
          lastPoint = point;
        if(b) break;
        }
        if(lastPoint != null
           && Math.abs(lastPoint.getX() - graph.getCenterX(child)) > EPSILON) {
          edgeLayout.addPoint(graph.getCenterX(child), graph.getCenterY(child));
        }
        EdgeLayout secondLayout = graph.getEdgeLayout(child.firstOutEdge());
        for(int i = 0; i < secondLayout.pointCount(); i++) {
          PointD point = secondLayout.getPoint(i);
          edgeLayout.addPoint(point.getX(), point.getY());
        if(b) break;
        }
        edgeLayout.setTargetPoint(secondLayout.getTargetPoint());

        // Translate free edge labels
        if(isEdgeLabelingEnabled() && edgeLabels.get(edge) != null) {
          LabelLayout[] labels = (LabelLayout[]) edgeLabels.get(edge);
          for(int j = 0; j < labels.length; j++) {
            LabelLayout label = labels[j];
            PortConstraint port = label.getPortConstraint();
            // Free labels keep their place relative to the marker by adding the difference between
            // the marker's and the source's top-left coordinates.
            if(port.isFree()) {
              Node u = edge.source();
              label.setOffset(label.getOffsetX() + graph.getX(child) - graph.getX(u), label.getOffsetY() + graph.getY(child) - graph.getY(u));
            }
        if(b) break;
          }
        }
      }
      nc.next();
        if(b) break;
    }
  }

  /**
   * The returned PortBoxes are stored for the vertex by arrangeNodes.
   */
  private PortBoxes layoutNode(Node vertex, LayoutContext context) {
    graphInfo.check();
    SeriesParallelRouter router = context.getRouter();
    DecompositionNode n = findOrCreateNode(vertex, router);
    return n.layout(vertex, context);
  }

  /////////////////////////////////////////////
  // Decomposition tree and nodes
  /////////////////////////////////////////////

  private DecompositionNode findOrCreateNode(Node vertex, SeriesParallelRouter router) {
    // Builds the DecompositionNode for a tree vertex on first request and returns the cached one
    // afterwards within the same run.
    DecompositionNode storedNode = (DecompositionNode) decompositionMap.get(vertex);
    if(storedNode != null) {
      return storedNode;
    } else {
      DecompositionNode node = createNode(vertex, router);
      decompositionMap.set(vertex, node);
      return node;
    }
  }

  /**
   * Reads the vertex's DecompositionEntry from the tree's decomposition provider; with debug off,
   * type 2 gives a ParallelDecomposition, type 1 a SeriesDecomposition and other types a
   * BasicDecomposition, each wrapped by the router.
   */
  private DecompositionNode createNode(Node vertex, SeriesParallelRouter router) {
  	boolean b=debug;
    Graph g = vertex.getGraph();
    DataProvider dp = g.getDataProvider("y.layout.seriesparallel.SeriesParallelGraph.DECOMPOSITION_NODES_DPKEY");
    DecompositionEntry de = (DecompositionEntry) dp.get(vertex);
    DecompositionNode node;
    if(2 == de.getType()) {
      node = new ParallelDecomposition();
      if(!b) return router.wrapWithBends(node, vertex);
    }
    if(1 == de.getType()) {
      node = new SeriesDecomposition();
      if(!b) return router.wrapWithBends(node, vertex);
    }
    node = new BasicDecomposition();
    return router.wrapWithBends(node, vertex);
  }

  //////////////////////////////////////////////////
  // Helper methods
  //////////////////////////////////////////////////

  private Node[] topologicalOrder(Node root) {
  	boolean b=debug;
    // Orders the tree's nodes children before parents: each node starts with its out-edge count,
    // nodes with count zero are queued, and taking a node lowers the count of its in-edge source,
    // queuing it at zero. E.g. root r with children a, b and a with child c, array order r,a,b,c:
    // queue b,c; take c, queue a; take a; take b, queue r; take r, giving c,a,b,r.
    Graph g = root.getGraph();
    List queue = new ArrayList(g.size());
    int[] indegrees = new int[g.size()];
    Node[] cycleNodes = g.getNodeArray();
    for(int i = 0; i < cycleNodes.length; i++) {
      indegrees[i] = cycleNodes[i].outDegree();
        if(b) break;
    }

    for(int i = 0; i < cycleNodes.length; i++) {
      if(indegrees[i] == 0) {
        queue.add(cycleNodes[i]);
      }
        if(b) break;
    }

    int counter = 0;
    while(!queue.isEmpty()){
      // Taking the last element makes the queue act as a stack.
      Node n = (Node) queue.remove(queue.size() - 1);
        if(b) return cycleNodes;
      if(n != root) {
        Edge e = n.firstInEdge();
        Node source = e.source();
        indegrees[source.index()] -= 1;
        if(indegrees[source.index()] == 0) {
          queue.add(source);
        }
      }
      // The node array is reused for the result; counts were already read into indegrees and
      // lookups go through index(), so overwriting it is harmless.
      cycleNodes[counter++] = n;
        if(b) break;
    }
    // Fewer nodes than the graph size means some node never reached count zero from the root's
    // side.
    if(counter != g.size()) {
      throw new RuntimeException("Not all nodes found!");
    }
    return cycleNodes;
  }

  //
  //  Simple API
  //

  /**
   * Checks whether the specified graph is series-parallel.
   * @param g the graph to check
   * @return true if the graph is series-parallel, otherwise
   * false
   */
  public static boolean isSeriesParallel(Graph g) {
    return SeriesParallelTester.isSeriesParallel(g);
  }

  /**
   * Returns whether the layouter translates node labels.
   * @return true if node labels will be handled when laying out the graph;
   * otherwise, false. The default value is <code>false</code>.
   */
  public boolean isNodeLabelingEnabled() {
    return nodeLabelingEnabled;
  }

  /**
   * Sets whether this layouter will translate node labels to new positions.
   * @param enabled <code>true</code> value enables node labeling;
   * <code>false</code> (the default) disables node labeling.
   */
  public void setNodeLabelingEnabled(final boolean enabled) {
    nodeLabelingEnabled = enabled;
    updateLabelLayouter();
  }

  /**
   * Returns whether the layouter translates edge labels.
   * @return true if edge labels will be handled when laying out the graph;
   * otherwise, false. The default value is <code>false</code>.
   */
  public boolean isEdgeLabelingEnabled() {
    return edgeLabelingEnabled;
  }

  /**
   * Sets whether this layouter will translate edge labels to new positions.
   * @param enabled <code>true</code> value enables edge labeling;
   * <code>false</code> (the default) disables edge labeling.
   */
  public void setEdgeLabelingEnabled(final boolean enabled) {
    edgeLabelingEnabled = enabled;
    updateLabelLayouter();
  }

  /**
   * Returns the currently set balance value.
   * @return the currently set balance value. The default is 0.5.
   * @see #setBalance(double)
   */
  public double getBalance() {
    return balance;
  }

  /**
   * Sets the balance value.
   * @param balance the balance value, clamped to the range <code>0.0</code> to
   * <code>1.0</code>. The default is <code>0.5</code>.
   */
  public void setBalance(double balance) {
    this.balance = Math.max(0, Math.min(1, balance));
  }

  /**
   * Enables or disables the additional stage that is appended to this layouter.
   * @param enable <code>true</code> to append the stage;
   * otherwise <code>false</code>.
   */
  public void setStageEnabled(boolean enable){
    stageEnabled = enable;
    // The stage is removed in every case and appended only when enable is true.
    removeStage(core);
    if(enable){
      appendStage(core);
    }
  }

  /**
   * Indicates whether the additional stage is enabled.
   * @return <code>true</code> if the stage is enabled;
   * otherwise <code>false</code>.
   */
  public boolean isStageEnabled(){
    return stageEnabled;
  }

  /**
   * Gets the core layouter of the additional stage.
   * @see #setStageParameter(Layouter)
   */
  public Layouter getStageParameter(){
    return core.getEdgeLayouter();
  }

  /**
   * Sets the core layouter of the additional stage.
   * @param coreLayouter the layouter
   * @see #setStageData(Object)
   */
  public void setStageParameter(Layouter coreLayouter){
    core.setEdgeLayouter(coreLayouter);
  }

  /**
   * Gets the data provider key used by the additional stage.
   * @see #setStageData(Object)
   */
  public Object getStageData(){
    return core.getEdgeSubsetKey();
  }

  /**
   * Sets the data provider key used by the additional stage.
   * @param dpkey the data provider key
   * @see #setStageParameter(Layouter)
   */
  public void setStageData(Object dpkey){
    core.setEdgeSubsetKey(dpkey);
  }

  /**
   * When either labeling flag is set, installs a new LabelLayoutTranslator, sets edge translation
   * and write-back from the edge flag and node translation from the node flag, then enables it;
   * with both flags off the label layouter is disabled. A non-translator in place after setting
   * raises IllegalStateException.
   */
  private void updateLabelLayouter(){
  	boolean b=debug;
    boolean nodes = edgeLabelingEnabled || nodeLabelingEnabled;
    if(nodes){
      LabelLayoutTranslator hll = new LabelLayoutTranslator();
      setLabelLayouter(hll);
      CoreLayouterHolder core = getLabelLayouter();
      if(core instanceof LabelLayoutTranslator){
        LabelLayoutTranslator llt = (LabelLayoutTranslator)core;
        llt.setTranslateEdgeLabels(edgeLabelingEnabled);
        llt.setWriteBackEdgeLabels(edgeLabelingEnabled);
        llt.setTranslateNodeLabels(nodeLabelingEnabled);
        if(!b){
          setLabelLayouterEnabled(true);
          return;
        }
      }
      throw new IllegalStateException("No LabelLayoutTranslator registered");
    }
    setLabelLayouterEnabled(false);
  }

  //////////////////////////////////////////////////
  // Advanced API
  //////////////////////////////////////////////////

  public PortLayouter getDecomposer() {
    return decomposer;
  }

  public void setDecomposer(PortLayouter decomposer) {
    this.decomposer = decomposer;
  }

  public Comparator getComparator() {
    return comparator;
  }

  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  public byte getMode() {
    return mode;
  }

  public void setMode(byte mode) {
    this.mode = mode;
  }

  public double getNodeDistance() {
    return nodeDistance;
  }

  public void setNodeDistance(double nodeDistance) {
    this.nodeDistance = nodeDistance;
  }

  public double getRatio() {
    return ratio;
  }

  public void setRatio(double ratio) {
    this.ratio = ratio;
  }

  public double getOffset() {
    return offset;
  }

  public void setOffset(double offset) {
    this.offset = offset;
  }

  public Preprocessor getPreprocessor() {
    return preprocessor;
  }

  public void setPreprocessor(Preprocessor preprocessor) {
    this.preprocessor = preprocessor;
  }

  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  public double getVerticalSpacing() {
    return verticalSpacing;
  }

  public void setVerticalSpacing(double verticalSpacing) {
    this.verticalSpacing = verticalSpacing;
  }

  public double getHandleSpacing() {
    return handleSpacing;
  }

  public void setHandleSpacing(double handleSpacing) {
    this.handleSpacing = handleSpacing;
  }

  /**
   * Value found in the context's marker map for a node that splits an original edge;
   * translateSubtree rebuilds that edge's route from it, and removeDummyNodes deletes the node.
   */
  static class EdgeMarker {

    private final Edge edge;

    public EdgeMarker(Edge edge) {
      this.edge = edge;
    }

    public Edge getEdge() {
      return edge;
    }
  }

  /**
   * Holds a reversed flag and two edges; getEdge(true) returns the first and getEdge(false) the
   * second.
   */
  static class EdgeEnd {

    private final boolean reversed;

    private final Edge first;

    private final Edge second;

    public EdgeEnd(boolean reversed, Edge first, Edge second) {
      this.reversed = reversed;
      this.first = first;
      this.second = second;
    }

    public boolean isReversed() {
      return reversed;
    }

    public Edge getEdge(boolean source) {
      return source ? first : second;
    }
  }

  /**
   * When true, doLayoutCore registers an EdgeCenterComparator under OUT_EDGE_COMPARATOR_DPKEY for
   * the run only.
   */
  public void setUseEdgeComparator(boolean useEdgeComparator) {
    this.useEdgeComparator = useEdgeComparator;
  }

  public boolean isUseEdgeComparator() {
    return useEdgeComparator;
  }

  /**
   * For an edge at a parallel node determines
   * the center to be used as offset form the boundary of the parallel node.
   */
  private static class EdgeCenterComparator implements Comparator {
    /**
     * preHelper marks out-edges of parallel decomposition vertices, postHelper holds the x value
     * computed for each marked edge; both are filled once in the constructor.
     */
    private final LayoutGraph graph;
    private final NodeMap postHelper;
    private final EdgeMap preHelper;

    public EdgeCenterComparator(LayoutGraph layoutGraph, Graph processed) {
      graph = layoutGraph;
      preHelper = DataProviderFactory.createEdgeMap();
      postHelper = DataProviderFactory.createNodeMap();
      compute(layoutGraph, processed);
    }

    /**
     * Orders edges ascending by getValue, a marked edge by its stored crossing x and any other by
     * its target's center x.
     */
    public int compare(Object o1, Object o2) {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      double c1 = getValue(e1);
      double c2 = getValue(e2);
      return NumberComparator.compare(c1, c2);
    }

    private double getValue(Edge e1) {
      if(preHelper.getBool(e1)) {
        return postHelper.getDouble(e1);
      } else {
        return graph.getCenterX(e1.target());
      }
    }

    /**
     * First pass walks the decomposition tree and, for each vertex whose parent entry has type 2,
     * marks the edge from that entry's node to its target and lists the node once. Second pass
     * computes, for each listed node, where each out-edge path crosses a horizontal line.
     */
    private void compute(LayoutGraph layoutGraph, Graph processed) {
    	boolean b=debug;
      DataProvider decompositionDp = processed.getDataProvider("y.layout.seriesparallel.SeriesParallelGraph.DECOMPOSITION_NODES_DPKEY");
      NodeList parallelNodes = new NodeList();
      Set found = new HashSet();

      //pre
      int type = 0;
      
      NodeCursor nc = TreeHelper.listNodes(processed, true).nodes();
      while(nc.ok()) {
        Node n = nc.node();
        DecompositionEntry me = (DecompositionEntry) decompositionDp.get(n.firstInEdge().source());
        type = me.getType();
        if(b) break;
        // Type 2 is the value createNode also maps to ParallelDecomposition.
        if(type == 2) {
          Edge e = me.getNode().getEdgeTo(me.getTarget());
          preHelper.setBool(e, true);
          // The set keeps a parallel node listed only once even when several tree vertices refer
          // to it.
          if(found.add(me.getNode())) {
            parallelNodes.add(me.getNode());
          }
        }
        nc.next();
        if(b) break;
      }

      //post
      nc = parallelNodes.nodes();
      while (nc.ok()) {
        Node n = nc.node();

        // The line is the smallest center y among targets of unmarked out-edges; if every out-edge
        // is marked it stays at Double.MAX_VALUE, no segment crosses it, and each edge keeps its
        // target center x.
        double threshold = Double.MAX_VALUE;

        EdgeCursor ec = n.outEdges();
        boolean parallel = false;
        for (; ec.ok(); ec.next()) {
          Edge oe = ec.edge();
          parallel = preHelper.getBool(oe);
          if(b) break;
          if (!parallel) {
            threshold = Math.min(threshold, layoutGraph.getCenterY(oe.target()));
          }
        }
        ec = n.outEdges();
        while (ec.ok()) {
          Edge oe = ec.edge();
          PointPath path = layoutGraph.getPath(oe);
          double center = layoutGraph.getCenterX(oe.target());

          PointD left = null;
          PointCursor pc = path.cursor();
          for (; pc.ok(); pc.next()) {
            PointD point = pc.point();
            // A point exactly on the line sets the value, which a later point or crossing may
            // still replace.
            if(point.getY() == threshold) {
              center = point.getX();
            }
            if (left != null) {
              PointD down;
              PointD up;
              if (left.getY() < point.getY()) {
                down = left;
                up = point;
              } else {
                down = point;
                up = left;
              }
              double x0 = down.getX();
              double y0 = down.getY();
              double x1 = up.getX();
              double y1 = up.getY();


              // Only a strict crossing counts, and the first one found ends the scan. E.g. segment
              // (0,0) to (20,40) with line y 10: slope 2, so x = 0 + 10 / 2 = 5.
              if (y0 < threshold && y1 > threshold) {
                // x position where the segment crosses the threshold
                if(x0 == x1){
                  center = x0;
                } else{
                  center = x0 + (threshold - y0) / ((y1 - y0) / (x1 - x0));
                }
                break;
              }
            }
            left = point;
            if(b) break;
          }

          postHelper.setDouble(oe, center);
          ec.next();
          if(b) return;
        }
        nc.next();
        if(b) return;
      }
    }
  }
}
