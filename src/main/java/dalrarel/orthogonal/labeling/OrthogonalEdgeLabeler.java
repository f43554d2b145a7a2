/*
 * Places the labels of an orthogonal layout by turning each label into a node that sits on a split
 * of its edge. install collects each edge's labels into a sorted per-edge list and registers this
 * object as a listener on the host. refresh asks the layout settings to split every labeled,
 * non-excluded edge, and the resulting onEdgeSplit calls (with placing set) size the new label
 * nodes and share out free space. placeLabels then slides those nodes along their edges past
 * obstacles in four sweeps and writes each label's center. The node-to-label map stays published
 * under EDGE_LABEL_KEY from install until dispose, so install must come first and dispose last.
 */
package dalrarel.orthogonal.labeling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.base.BoxCursor;
import dalrarel.graph.base.BoxKey;
import dalrarel.graph.base.BoxList;
import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.EdgeLabel;
import dalrarel.layout.mapping.EdgeLabelLayout;
import dalrarel.layout.mapping.Halo;
import dalrarel.layout.mapping.LabelCallback;
import dalrarel.layout.mapping.LabelLayout;
import dalrarel.layout.mapping.LabelModel;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Side;
import dalrarel.core.layout.orthogonal.Span;
import dalrarel.core.layout.orthogonal.boxes.BoxProvider;
import dalrarel.core.layout.orthogonal.support.OrthogonalKeys;
import dalrarel.core.layout.routing.EdgeLabelListener;
import dalrarel.core.layout.routing.LabelHost;
import dalrarel.core.layout.routing.Route;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.ListSorter;

/**
 * This class is a component of the EdgeLabeling algorithm for the orthogonal layout style.
 */
public class OrthogonalEdgeLabeler implements EdgeLabelListener {

  /** Key to store the mapping from label nodes to edge labels. */
  final public static Object EDGE_LABEL_KEY = "EDGE_LABEL_REF";

  /** Margin kept around label node boxes. */
  private final static double MARGIN = 5.0;

  /** Label is placed above the anchor point. */
  private final static int PLACE_ABOVE = 0;

  /** Label is placed below the anchor point. */
  private final static int PLACE_BELOW = 1;

  /** Label is placed right of the anchor point. */
  private final static int PLACE_RIGHT = 2;

  /** Label is placed left of the anchor point. */
  private final static int PLACE_LEFT = 3;

  /** Placement is unspecified. */
  private final static int PLACE_UNSPECIFIED = 4;

  /**
   * Supplies edge directions, reversal info and edge splitting; must be set through setContext
   * before refresh or placeLabels run.
   */
  protected LayoutSettings labelContext;
  protected LabelHost owner;
  protected LayoutGraph graph;
  /**
   * Per-edge ArrayList of EdgeLabel, sorted by kind in install and handed on to new edges by
   * splitLabels and mergeLabels.
   */
  protected EdgeMap edgeLabelLists;
  /**
   * Maps each label node to its EdgeLabel; filled in placeAlongEdge, read by labelOf and published
   * to the graph under EDGE_LABEL_KEY.
   */
  protected NodeMap nodeLabelMap;
  /**
   * Taken from the first edge in install whose label layout array is non-empty; stays null if no
   * edge has one.
   */
  protected LabelModel labelModel;
  /**
   * Per-edge Span of free space along the edge; placeAlongEdge reads it for the split edge and
   * writes new spans for the parts, and skips that step when this is null.
   */
  protected EdgeMap labelSizes;
  /**
   * Per-label boolean that is true when neither end of the label's edge is a marked node; only the
   * first horizontal sweep of placeLabels checks it.
   */
  protected DataMap selectionFlags;
  /**
   * True only while refresh runs, so that onEdgeSplit places labels along the new parts instead of
   * redistributing the label lists.
   */
  protected boolean placing = false;
  /**
   * Step size for free space: the slack on an edge is rounded down to a multiple of this per gap,
   * so it must be non-zero or placeAlongEdge throws ArithmeticException.
   */
  protected int spacing;
  protected LabelCallback labelCallback;
  /**
   * Every label collected in install, in input order; finish passes each one to
   * labelCallback.complete.
   */
  protected List movedLabels = new ArrayList();


  /**
   * Initialize the edge labeler.
   * 
   * @param owner Owner object.
   * @param edgeLabels Data provider for the edge labels.
   * @param spacing Unit in which free space along an edge is distributed.
   */
  public void install(LabelHost owner, DataProvider edgeLabels, int spacing) {
    this.owner = owner;
    this.spacing = spacing;

    // The host's graph must be a LayoutGraph, otherwise this cast throws ClassCastException.
    graph = (LayoutGraph) owner.getGraph();
    this.edgeLabelLists = graph.createEdgeMap();
    this.nodeLabelMap = graph.createNodeMap();
    this.labelModel = null;
    this.selectionFlags = DataProviderFactory.createDataMap();

    // create the backmapping from nodes to edge labels
    graph.addDataProvider(EDGE_LABEL_KEY, nodeLabelMap);

    // collect all edge labels
    for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
      Edge e = edges.edge();
      // Computed once per edge and applied to all of its labels below.
      boolean attachedToMarkedNode = isAttachedToMarkedNode(e, graph);
      EdgeLabel[] labels = (EdgeLabel[]) edgeLabels.get(e);
      if (LayoutSettings.FLAG)
        return;
      if (labels != null) {
        ArrayList l = new ArrayList(labels.length);
        for (int i = 0; i < labels.length; i++) {
          // Labels on edges touching a marked node get false, so the first horizontal sweep in
          // placeLabels leaves their nodes where they are.
          selectionFlags.setBool(labels[i], !attachedToMarkedNode);
          l.add(labels[i]);
          if (LayoutSettings.FLAG)
            break;
        }
        // Added before sorting, so finish visits labels in the order the provider gave them, not
        // in kind order.
        movedLabels.addAll(l);
        // Puts source labels first, then center labels, then the rest, which is the order
        // placeAlongEdge assigns them to the split parts.
        ListSorter.sort(l, new LabelKindComparator());
        edgeLabelLists.set(e, l);
        /* search for an edge label model */
        if (labelModel == null) {
          EdgeLabelLayout[] layouts = graph.getEdgeLabelLayout(e);
          if (layouts != null) {
            if (layouts.length > 0) {
              labelModel = layouts[0].getLabelModel();
            }
          }
        }

      }
    }

    // Registering here is what routes the host's split notifications into onEdgeSplit.
    owner.addListener(this);

    // A callback is always present after install, so finish reaches its loop unless this field is
    // cleared later.
    this.labelCallback = new LabelCallback();
  }

  /**
   * Set the size provider for the edge labels.
   * 
   * @param labelSizes Map holding the available space of the edges.
   */
  public void setLabelSizes(EdgeMap labelSizes) {
    this.labelSizes = labelSizes;
  }

  /**
   * Set a layout context.
   * 
   * @param context Context object.
   */
  public void setContext(LayoutSettings context) {
    this.labelContext = context;
  }

  /**
   * Reverses install: removes the published map, frees both graph maps and stops listening, so no
   * split events reach this object afterwards.
   */
  public void dispose() {
    graph.removeDataProvider(EDGE_LABEL_KEY);
    graph.disposeEdgeMap(edgeLabelLists);
    graph.disposeNodeMap(nodeLabelMap);
    this.selectionFlags = null;
    owner.removeListener(this);
  }

  /**
   * Splits each labeled edge into parts for its labels; placing is set first so every split
   * notification lands in placeAlongEdge, which reads newEdges[i] for each label and so needs at
   * least as many parts as labels.
   */
  public void refresh() {
    placing = true;
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; ++i) {
      Edge e = edges[i];
      if (LayoutSettings.FLAG)
        break;
      if (!owner.isExcluded(e)) {
        ArrayList labels = (ArrayList) edgeLabelLists.get(e);
        if (labels != null) {
          int count = labels.size();
          if (count != 0) {
            // The count is the number of labels on the edge, for example three labels ask for a
            // split with three label nodes.
            labelContext.splitEdge(e, count);
          }
        }
      }
    }
    // Cleared so that splits made later by the router go through splitLabels instead.
    placing = false;
  }

  /**
   * Place all labels of a graph.
   * 
   * @param boxProvider Box data provider.
   */
  public void placeLabels(BoxProvider boxProvider) {
    // create a list of all node boxes
    NodeList verticalIntervalNodes = new NodeList();
    // Works in phases: collect obstacle boxes, add halo boxes, then sweep horizontal and vertical
    // label nodes forward and backward along their edges, and finally write each label's center
    // from its node.
    NodeList horizontalIntervalNodes = new NodeList();
    BoxList boxes = new BoxList();
    NodeMap nodeBoxes = DataProviderFactory.createNodeMap();
    NodeMap nodeAlongsSourcePointCoords = DataProviderFactory.createNodeMap();
    // Every box of every node joins one shared obstacle list; nodeBoxes keeps the key of the last
    // box appended for that node, which the sweeps use as the node's current box.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      for (BoxCursor bc = boxProvider.getBoxes(graph, node).cursor(); bc.ok(); bc.next()) {
        nodeBoxes.set(node, boxes.append((RectD) bc.current()));
        if (LayoutSettings.FLAG)
          break;
      }

      // Only label nodes are sorted into the two lists, chosen by the direction of their first
      // in-edge; the sort key is x for horizontal and y for vertical ones.
      if (labelOf(node) != null) {
        if (labelContext.getDirection(node.firstInEdge()).isHorizontal()) {
          horizontalIntervalNodes.add(node);
          nodeAlongsSourcePointCoords.setDouble(node, graph.getX(node));
          if (LayoutSettings.FLAG) {
            verticalIntervalNodes.add(node);
            nodeAlongsSourcePointCoords.setDouble(node, graph.getY(node));
          }
        } else {
          verticalIntervalNodes.add(node);
          nodeAlongsSourcePointCoords.setDouble(node, graph.getY(node));
        }
      }
      if (LayoutSettings.FLAG)
        break;
    }

    // When halo data is present, each non-reversed edge with a halo adds an obstacle covering its
    // source point, target point and one halo corner chosen by direction.
    DataProvider shd = graph.getDataProvider("y.layout.orthogonal.cluster.NodeSplitter.HALO_KEY");
    //treat halo space as occupied
    if (shd != null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();

        if (!labelContext.isReversed(e)) {
          PointD tsc = graph.getSourcePointAbs(e);
          PointD ttc = graph.getTargetPointAbs(e);
          RectD nr = null;

          PortConstraint sc = labelContext.getDirection(e);
          Halo hd = (Halo) shd.get(e);
          if (hd != null) {
            if (PortConstraint.NORTH.matches(sc)) {
              // For example a NORTH edge from (10,50) to (10,20) with left 4 and bottom 6 uses the
              // corner (6,56), giving the box x 6, y 20, width 4, height 36.
              nr = boundingBox(tsc, ttc, tsc.x - hd.left, tsc.y + hd.bottom);
            } else if (PortConstraint.EAST.matches(sc)) {
              nr = boundingBox(tsc, ttc, tsc.x - hd.left, tsc.y - hd.top);
            } else if (PortConstraint.SOUTH.matches(sc)) {
              nr = boundingBox(tsc, ttc, tsc.x + hd.right, tsc.y - hd.top);
            } else if (PortConstraint.WEST.matches(sc)) {
              nr = boundingBox(tsc, ttc, tsc.x + hd.right, tsc.y + hd.bottom);
            }
            if (nr != null) {
              // A box of zero width or height is dropped, for example a NORTH edge whose halo has
              // left 0 stays as a line and is not added.
              if (nr.getHeight() > 0.0 && nr.getWidth() > 0.0) {
                boxes.add(nr);
              }
            }
          }
        }

        if (LayoutSettings.FLAG)
          break;
      }
    }

    //coordinate based ordering
    CoordinateComparator comparator = new CoordinateComparator(nodeAlongsSourcePointCoords, false);
    horizontalIntervalNodes.sort(comparator);

    //place all horizontal labels first
    for (NodeCursor hnc = horizontalIntervalNodes.nodes(); hnc.ok(); hnc.next()) {
      Node node = hnc.node();
      EdgeLabel label = labelOf(node);
      // The selection check applies only in this sweep; the other three sweeps move nodes
      // regardless of the flag.
      if (this.selectionFlags == null || selectionFlags.getBool(label)) {
        byte side = label.getPreferredPlacement().getAnchorType();
        // e is the edge into the label node, or its out-edge when the in-edge is reversed; ce is
        // the other edge at the node.
        Edge e = labelContext.isReversed(node.firstInEdge()) ? node.firstOutEdge() : node.firstInEdge();
        Edge ce = labelContext.isReversed(node.firstInEdge()) ? node.firstInEdge() : node.firstOutEdge();
        // Tries to pull the node toward lower x: it starts at the right side of ce's target, is
        // pushed past the right side of every box in the strip, gets MARGIN added, and is capped
        // at the node's current x, so it never moves toward higher x here.
        if (side == 1) {
          if (labelContext.getDirectionSymbol(e).equals(">")) {
            RectD newPnt = null;
            RectD nBox = ((RectD) boxes.elementAt((BoxKey) nodeBoxes.get(node)));
            double x = graph.getX(ce.target()) + graph.getWidth(ce.target());
            double newX = x;

            RectD originalRectD = expandBox(nBox, graph.getSourcePointAbs(e));
            //prevent collision with edge label
            RectD rectHistory = new RectD(x, originalRectD.getY(), originalRectD.getX() + originalRectD.getWidth() - x, originalRectD.getHeight());

            BoxList collisions = intersectingBoxes(rectHistory, boxes);
            for (BoxCursor hbc = collisions.cursor(); hbc.ok(); hbc.next()) {
              RectD b = (RectD) hbc.current();
              newX = Math.max(newX, b.getX() + b.getWidth());
              if (LayoutSettings.FLAG)
                break;
            }
            newX = Math.min(newX + MARGIN, nBox.getX());
            newPnt = new RectD(newX, nBox.getY(), nBox.getWidth(), nBox.getHeight());
            // The moved box is appended rather than replacing the old one, and nodeBoxes points to
            // it, so later nodes in the sweep see it as an obstacle.
            nodeBoxes.set(node, boxes.append(newPnt));
            graph.setLocation(node, newPnt.getLocation());
          }
        }
        // Same as the branch above but for the other anchor type and the reversed direction
        // symbol, measured from the target of e instead of ce.
        if (side == 2) {
          if (labelContext.getDirectionSymbol(e).equals("<")) {
            RectD newPnt = null;
            RectD nBox = ((RectD) boxes.elementAt((BoxKey) nodeBoxes.get(node)));
            double x = graph.getX(e.target()) + graph.getWidth(e.target());
            double newX = x;

            RectD originalRectD = expandBox(nBox, graph.getSourcePointAbs(e));
            //prevent collision with edge label
            RectD rectHistory = new RectD(x, originalRectD.getY(), originalRectD.getX() + originalRectD.getWidth() - x, originalRectD.getHeight());

            BoxList collisions = intersectingBoxes(rectHistory, boxes);
            for (BoxCursor hbc = collisions.cursor(); hbc.ok(); hbc.next()) {
              RectD b = (RectD) hbc.current();
              newX = Math.max(newX, b.getX() + b.getWidth());
              if (LayoutSettings.FLAG)
                break;
            }
            newX = Math.min(newX + MARGIN, nBox.getX());
            newPnt = new RectD(newX, nBox.getY(), nBox.getWidth(), nBox.getHeight());
            nodeBoxes.set(node, boxes.append(newPnt));
            graph.setLocation(node, newPnt.getLocation());
          }
        }
      }
      if (LayoutSettings.FLAG)
        break;
    }

    //then place vertical intervals
    verticalIntervalNodes.sort(comparator);
    for (NodeCursor vnc = verticalIntervalNodes.nodes(); vnc.ok(); vnc.next()) {
      Node node = vnc.node();
      byte side = labelOf(node).getPreferredPlacement().getAnchorType();
      Edge e = labelContext.isReversed(node.firstInEdge()) ? node.firstOutEdge() : node.firstInEdge();
      Edge ce = labelContext.isReversed(node.firstInEdge()) ? node.firstInEdge() : node.firstOutEdge();
      // Pulls the node toward lower y: start below ce's target, push past the bottom of every box
      // in the strip, add MARGIN and cap at the current y.
      if (side == 1) {
        if (labelContext.getDirectionSymbol(e).equals("_")) {
          RectD nBox = ((RectD) boxes.elementAt((BoxKey) nodeBoxes.get(node)));
          double y = graph.getY(ce.target()) + graph.getHeight(ce.target());
          double newY = y;

          RectD newPnt = null;
          RectD originalRectD = expandBox(nBox, graph.getSourcePointAbs(e));
          RectD rectToPlaceIn = new RectD(originalRectD.getX(), y, originalRectD.getWidth(), originalRectD.getY() + originalRectD.getHeight() - y);

          BoxList collisions = intersectingBoxes(rectToPlaceIn, boxes);
          for (BoxCursor vbc = collisions.cursor(); vbc.ok(); vbc.next()) {
            RectD b = (RectD) vbc.current();
            newY = Math.max(newY, b.getY() + b.getHeight());
            if (LayoutSettings.FLAG)
              break;
          }
          newY = Math.min(newY + MARGIN, nBox.getY());
          newPnt = new RectD(nBox.getX(), newY, nBox.getWidth(), nBox.getHeight());
          nodeBoxes.set(node, boxes.append(newPnt));
          graph.setLocation(node, newPnt.getLocation());
        }
      }
      if (side == 2) {
        if (labelContext.getDirectionSymbol(e).equals("^")) {
          RectD nBox = ((RectD) boxes.elementAt((BoxKey) nodeBoxes.get(node)));
          double y = graph.getY(e.target()) + graph.getHeight(e.target());
          double newY = y;

          RectD newPnt = null;
          RectD originalRectD = expandBox(nBox, graph.getSourcePointAbs(e));
          RectD rectToPlaceIn = new RectD(originalRectD.getX(), y, originalRectD.getWidth(), originalRectD.getY() + originalRectD.getHeight() - y);

          BoxList collisions = intersectingBoxes(rectToPlaceIn, boxes);
          for (BoxCursor vbc = collisions.cursor(); vbc.ok(); vbc.next()) {
            RectD b = (RectD) vbc.current();
            newY = Math.max(newY, b.getY() + b.getHeight());
            if (LayoutSettings.FLAG)
              break;
          }
          newY = Math.min(newY + MARGIN, nBox.getY());
          newPnt = new RectD(nBox.getX(), newY, nBox.getWidth(), nBox.getHeight());
          nodeBoxes.set(node, boxes.append(newPnt));
          graph.setLocation(node, newPnt.getLocation());
        }
      }
      if (LayoutSettings.FLAG)
        break;
    }

    //reverse coordinate based ordering
    CoordinateComparator reverseComparator = new CoordinateComparator(nodeAlongsSourcePointCoords, true);
    horizontalIntervalNodes.sort(reverseComparator);

    //place all horizontal labels first
    for (NodeCursor hnc = horizontalIntervalNodes.nodes(); hnc.ok(); hnc.next()) {
      Node node = hnc.node();
      byte side = labelOf(node).getPreferredPlacement().getAnchorType();
      boolean rl = labelContext.isReversed(node.firstInEdge());
      Edge e = rl ? node.firstOutEdge() : node.firstInEdge();
      Edge ce = labelContext.isReversed(node.firstInEdge()) ? node.firstInEdge() : node.firstOutEdge();

      // Pushes the node toward higher x: the new left side is the lowest left side among colliding
      // boxes, limited by the target's x, minus MARGIN and the node width, and it is never less
      // than the current x.
      if (side == 2) {
        if (labelContext.getDirectionSymbol(e).equals(">")) {
          RectD newPnt = null;
          RectD nBox = ((RectD) boxes.elementAt((BoxKey) nodeBoxes.get(node)));

          double x = graph.getX(e.target());
          //width where label could get placed
          RectD originalRectD = expandBox(nBox, graph.getSourcePointAbs(e));
          RectD rectToPlaceIn = new RectD(originalRectD.getX(), originalRectD.getY(), x - originalRectD.getX(), originalRectD.getHeight());

          BoxList collisions = intersectingBoxes(rectToPlaceIn, boxes);
          double newX = x;
          for (BoxCursor bc = collisions.cursor(); bc.ok(); bc.next()) {
            RectD b = (RectD) bc.current();
            newX = Math.min(newX, b.getX());
            if (LayoutSettings.FLAG)
              break;
          }

          // For example target at x 200, no box left of it in the strip, width 30: newX is max(200
          // - 5 - 30, current x), so a node at 100 moves to 165.
          newX = Math.max(newX - MARGIN - nBox.getWidth(), nBox.getX());
          newPnt = new RectD(newX, nBox.getY(), nBox.getWidth(), nBox.getHeight());
          nodeBoxes.set(node, boxes.append(newPnt));
          graph.setLocation(node, newPnt.getLocation());
        }
      }
      if (side == 1) {
        if (labelContext.getDirectionSymbol(e).equals("<")) {
          RectD newPnt = null;
          RectD nBox = ((RectD) boxes.elementAt((BoxKey) nodeBoxes.get(node)));

          double x = graph.getX(ce.target());
          //width where label could get placed
          RectD originalRectD = expandBox(nBox, graph.getSourcePointAbs(e));
          RectD rectToPlaceIn = new RectD(originalRectD.getX(), originalRectD.getY(), x - originalRectD.getX(), originalRectD.getHeight());

          BoxList collisions = intersectingBoxes(rectToPlaceIn, boxes);
          double newX = x;
          for (BoxCursor bc = collisions.cursor(); bc.ok(); bc.next()) {
            RectD b = (RectD) bc.current();
            newX = Math.min(newX, b.getX());
            if (LayoutSettings.FLAG)
              break;
          }

          newX = Math.max(newX - MARGIN - nBox.getWidth(), nBox.getX());
          newPnt = new RectD(newX, nBox.getY(), nBox.getWidth(), nBox.getHeight());
          nodeBoxes.set(node, boxes.append(newPnt));
          graph.setLocation(node, newPnt.getLocation());
        }
      }
      if (LayoutSettings.FLAG)
        break;
    }

    //then place vertical intervals
    verticalIntervalNodes.sort(reverseComparator);
    for (NodeCursor vnc = verticalIntervalNodes.nodes(); vnc.ok(); vnc.next()) {
      Node node = vnc.node();
      byte side = labelOf(node).getPreferredPlacement().getAnchorType();
      boolean rl = labelContext.isReversed(node.firstInEdge());
      Edge e = rl ? node.firstOutEdge() : node.firstInEdge();
      Edge ce = labelContext.isReversed(node.firstInEdge()) ? node.firstInEdge() : node.firstOutEdge();
      // Pushes the node toward higher y with the same rule, using the top of the nearest colliding
      // box or of ce's target minus MARGIN and the node height, never above the current y.
      if (side == 1) {
        if (labelContext.getDirectionSymbol(e).equals("^")) {
          RectD nBox = ((RectD) boxes.elementAt((BoxKey) nodeBoxes.get(node)));
          double y = graph.getY(ce.target());

          RectD newPnt = null;
          RectD originalRectD = expandBox(nBox, graph.getSourcePointAbs(e));
          RectD rectToPlaceIn = new RectD(originalRectD.getX(), originalRectD.getY(), originalRectD.getWidth(), y - originalRectD.getY());

          BoxList collisions = intersectingBoxes(rectToPlaceIn, boxes);
          double newY = y;
          for (BoxCursor vbc = collisions.cursor(); vbc.ok(); vbc.next()) {
            RectD b = (RectD) vbc.current();
            newY = Math.min(newY, b.getY());
            if (LayoutSettings.FLAG)
              break;
          }
          newY = Math.max(newY - MARGIN - nBox.getHeight(), nBox.getY());
          newPnt = new RectD(nBox.getX(), newY, nBox.getWidth(), nBox.getHeight());
          nodeBoxes.set(node, boxes.append(newPnt));
          graph.setLocation(node, newPnt.getLocation());
        }
      }
      if (side == 2) {
        if (labelContext.getDirectionSymbol(e).equals("_")) {
          RectD nBox = ((RectD) boxes.elementAt((BoxKey) nodeBoxes.get(node)));
          double y = graph.getY(e.target());

          RectD newPnt = null;
          RectD originalRectD = expandBox(nBox, graph.getSourcePointAbs(e));
          RectD rectToPlaceIn = new RectD(originalRectD.getX(), originalRectD.getY(), originalRectD.getWidth(), y - originalRectD.getY());

          BoxList collisions = intersectingBoxes(rectToPlaceIn, boxes);
          double newY = y;
          for (BoxCursor vbc = collisions.cursor(); vbc.ok(); vbc.next()) {
            RectD b = (RectD) vbc.current();
            newY = Math.min(newY, b.getY());
            if (LayoutSettings.FLAG)
              break;
          }
          newY = Math.max(newY - MARGIN - nBox.getHeight(), nBox.getY());
          newPnt = new RectD(nBox.getX(), newY, nBox.getWidth(), nBox.getHeight());
          nodeBoxes.set(node, boxes.append(newPnt));
          graph.setLocation(node, newPnt.getLocation());
        }
      }
      if (LayoutSettings.FLAG)
        break;
    }

    //place all labels
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      EdgeLabel label = labelOf(node);
      if (label != null) {
        positionLabel(label, node);
        labelContext.markPlaced(node);
      }
      if (LayoutSettings.FLAG)
        break;
    }
  }

  /**
   * Smallest rectangle that covers both points and the extra point (x, y).
   */
  private static RectD boundingBox(PointD p1, PointD p2, double x, double y) {
    double minX = Math.min(Math.min(p1.x, p2.x), x);
    double maxX = Math.max(Math.max(p1.x, p2.x), x);
    double minY = Math.min(Math.min(p1.y, p2.y), y);
    double maxY = Math.max(Math.max(p1.y, p2.y), y);
    return new RectD(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Linear scan returning every box that overlaps the given rectangle or where one contains the
   * other.
   */
  private BoxList intersectingBoxes(RectD rectD, BoxList boxes) {
    BoxList ret = new BoxList();
    for (BoxCursor bc = boxes.cursor(); bc.ok(); bc.next()) {
      RectD b = (RectD) bc.current();
      if (RectD.intersects(b, rectD)) {
        ret.add(b);
      }
      else if (b.contains(rectD) || rectD.contains(b)) {
        ret.add(b);
      }
      if (LayoutSettings.FLAG)
        break;
    }
    return ret;
  }

  /**
   * Grows the box by MARGIN on every side, then stretches it to reach the point; for box
   * (10,10,20,10) and point (50,15) the grown box is (5,5,30,20) and the result is (5,5,45,20).
   */
  private static RectD expandBox(RectD nb, PointD sn) {
    RectD r = new RectD(nb.getX() - MARGIN, nb.getY() - MARGIN, nb.getWidth() + 2 * MARGIN, nb.getHeight() + 2 * MARGIN);

    double min_x = Math.min(r.getX(), sn.getX());
    double min_y = Math.min(r.getY(), sn.getY());
    double max_x = Math.max(r.getX() + r.getWidth(), sn.getX());
    double max_y = Math.max(r.getY() + r.getHeight(), sn.getY());

    return new RectD(min_x, min_y, max_x - min_x, max_y - min_y);
  }

  /**
   * During refresh the new parts get label nodes and sizes; at other times the old edge's label
   * list is divided among the parts.
   */
  public void onEdgeSplit(Edge oldEdge, Edge[] newEdges) {
    if (placing) {
      placeAlongEdge(oldEdge, newEdges);
      if (!LayoutSettings.FLAG)
        return;
    }
    splitLabels(oldEdge, newEdges);
  }

  /**
   * Divides the labels of a split edge: center labels go to a middle part, source labels to the
   * first part, the rest to the last part; lists that are null or empty, or splits into fewer than
   * two parts, leave the mapping unchanged.
   */
  public void splitLabels(Edge oldEdge, Edge[] newEdges) {
    ArrayList labels = (ArrayList) edgeLabelLists.get(oldEdge);
    if (labels != null && !labels.isEmpty()) {
      if (newEdges.length >= 2) {
        ArrayList firstLabels = new ArrayList();
        ArrayList middleLabels = new ArrayList();
        ArrayList lastLabels = new ArrayList();
        for (Iterator it = labels.iterator(); it.hasNext();) {
          EdgeLabel label = (EdgeLabel) it.next();
          label.getPreferredPlacement().getAnchorType();
          LabelLayout layout = label.getPreferredPlacement();
          boolean isCenter = layout.isAtCenter();
          if (LayoutSettings.FLAG)
            break;
          if (isCenter) {
            middleLabels.add(label);
            if (!LayoutSettings.FLAG)
              continue;
          }
          boolean notAtTarget = layout.isAtSource() || layout.isAtCenter();

          if (notAtTarget) {
            firstLabels.add(label);
            if (!LayoutSettings.FLAG)
              continue;
          }
          lastLabels.add(label);
        }
        // The classification is done. Now setup the lists of labels with new edges.
        if (newEdges.length == 2) { // Special case two edges. 
          // With two parts the first gets the source labels and the second gets the center labels
          // followed by the target labels.
          edgeLabelLists.set(newEdges[0], firstLabels);
          middleLabels.addAll(lastLabels);
          edgeLabelLists.set(newEdges[1], middleLabels);
          return;
        }
        // else assign the labels to the first, last and middle edge.
        Edge firstEdge = newEdges[0];
        Edge lastEdge = newEdges[newEdges.length - 1];
        // For three parts this picks index 1, for four index 1, for five index 2; parts that are
        // neither first, middle nor last get no list.
        Edge middleEdge = newEdges[(newEdges.length + 1) / 2 - 1]; // round upwards.
        edgeLabelLists.set(firstEdge, firstLabels);
        edgeLabelLists.set(lastEdge, lastLabels);
        edgeLabelLists.set(middleEdge, middleLabels);
      }
    }
  }

  /**
   * Free space of the given length starting at offset 0 with a minimum of 0.
   */
  private static Span makeSize(double space) {
    Span range = new Span();
    range.setOffset(0.0);
    range.setMinimum(0.0);
    range.setExtent(space);
    return range;
  }

  /**
   * Place labels for a single oriented edge.
   * 
   * @param edge Edge.
   * @param newEdges New edges.
   */
  public void placeAlongEdge(Edge edge, Edge[] newEdges) {
    ArrayList labelList = (ArrayList) edgeLabelLists.get(edge);

    // sideOf returns null for directions other than the four compass ones, and the length loop
    // would then throw on side.isVertical.
    Side side = sideOf(edge);

    int length = 0;

    if (labelSizes != null) {
      Span range = (Span) labelSizes.get(edge);
      if (range != null) {
        for (int i = 0; i < labelList.size(); ++i) {
          if (LayoutSettings.FLAG)
            break;
          EdgeLabel label = (EdgeLabel) labelList.get(i);
          if (labelCallback != null) {
            labelCallback.prepare(graph, label, side);
          }
          // Sums the label extents along the edge, rounded down: heights on vertical sides, widths
          // on horizontal ones.
          length += (int) Math.floor(side.isVertical() ? label.getHeight() : label.getWidth());
        }
        int totalLength = (int) Math.ceil(Math.max(range.getOffset() + range.getExtent(), range.getMinimum()));
        if (totalLength > length) {
          int slack = totalLength - length;
          // Example: label widths 20.7, 30 and 10 sum to 60; with free space 105 and unit 5 the
          // slack 45 over 4 gaps gives 45 / 20 = 2 units, so each part gets 10 and the first part
          // also gets the 65 left over, 75 in total.
          int spacing = (slack / ((labelList.size() + 1) * this.spacing)) * this.spacing;
          int distribute = totalLength - spacing * (labelList.size() + 1);
          for (int i = 0; i < newEdges.length; ++i) {
            if (LayoutSettings.FLAG)
              break;
            // Spans are written only when the free space exceeds the label length; otherwise the
            // parts keep whatever spans they had.
            labelSizes.set(newEdges[i], makeSize(i == 0 ? spacing + distribute : spacing));
          }
        }
      }
    }

    // position the labels based on their side.
    for (int i = 0; i < labelList.size(); ++i) {
      if (LayoutSettings.FLAG)
        break;
      // mark the node as an edge label node.
      Node labelNode = newEdges[i].target();
      owner.markLabelNode(labelNode);

      EdgeLabel label = (EdgeLabel) labelList.get(i);
      nodeLabelMap.set(labelNode, label);
      graph.setSize(labelNode, preferredSize(label, edge));
    }
  }

  /**
   * Returns the side the given edge is routed on.
   * 
   * @param edge The edge for which the side should be found.
   */
  private Side sideOf(Edge edge) {
    // Maps the edge's direction to a side; any direction matching none of the four yields null.
    PortConstraint sc = labelContext.getDirection(edge);
    if (PortConstraint.NORTH.matches(sc)) {
      return Side.UP;
    }
    else if (PortConstraint.EAST.matches(sc)) {
      return Side.RIGHT;
    }
    else if (PortConstraint.SOUTH.matches(sc)) {
      return Side.DOWN;
    }
    else if (PortConstraint.WEST.matches(sc)) {
      return Side.LEFT;
    }
    return null;
  }

  /**
   * For labels not on the edge the distance (negative values count as 0) is added to the width on
   * UP or DOWN edges and to the height on LEFT or RIGHT edges; for example 40x12 with distance 8
   * on an UP edge gives 48x12.
   */
  private Dimension2D preferredSize(EdgeLabel label, Edge edge) {
    Side side = sideOf(edge);
    LabelLayout layout = label.getPreferredPlacement();
    double w = label.getWidth();
    double h = label.getHeight();
    if (!layout.isOnEdge()) {
      if (side == Side.DOWN || side == Side.UP) {
        w += Math.max(0, layout.getDistance());
        if (!LayoutSettings.FLAG)
          return new Dimension2D(w, h);
      }
      if (side == Side.LEFT || side == Side.RIGHT) {
        h += Math.max(0, layout.getDistance());
      }
    }
    return new Dimension2D(w, h);
  }

  /**
   * Keeps the node's position on the axis along the edge and sets the other axis from the anchor
   * point plus distance; for PLACE_ABOVE with anchor y 100, distance 5 and height 12 the top is 83
   * and the center y is 89.
   */
  private void positionLabel(EdgeLabel label, Node node) {
    Edge anchor = anchorEdge(node);
    double anchorX = graph.getSourcePointAbs(anchor).getX();
    double anchorY = graph.getSourcePointAbs(anchor).getY();
    LabelLayout layout = label.getPreferredPlacement();
    int orientation = classifyPosition(anchor, layout);
    double nodeHalfWidth = label.getWidth() * 0.5;
    double nodeHalfHeight = label.getHeight() * 0.5;
    double pos_X = graph.getX(node);
    double pos_Y = graph.getY(node);
    double distance = Math.max(0, layout.getDistance());
    // PLACE_UNSPECIFIED matches no case, so the label is centered on the node's own box.
    switch (orientation) {
    case PLACE_ABOVE:
      pos_Y = anchorY - distance - nodeHalfHeight * 2;
      break;
    case PLACE_BELOW:
      pos_Y = anchorY + distance;
      break;
    case PLACE_RIGHT:
      pos_X = anchorX + distance;
      break;
    case PLACE_LEFT:
      pos_X = anchorX - distance - nodeHalfWidth * 2;
      break;
    }
    PointD centerPoint = new PointD(pos_X + nodeHalfWidth, pos_Y + nodeHalfHeight);
    label.getLabelBox().setCenter(centerPoint);
  }

  /**
   * The anchor is the node's first edge, replaced by the settings' original edge when that edge is
   * reversed.
   */
  private Edge anchorEdge(Node labelNode) {
    Edge edge = labelNode.firstEdge();
    if (labelContext.isReversed(edge)) {
      edge = labelContext.getOriginal(edge);
    }
    return edge;
  }

  /**
   * Lets the callback complete every label collected in install; nothing happens when no callback
   * is set.
   */
  public void finish() {
    if (labelCallback == null) {
      return;
    }
    for (Iterator it = movedLabels.iterator(); it.hasNext();) {
      EdgeLabel label = (EdgeLabel) it.next();
      labelCallback.complete(graph, label);
      if (LayoutSettings.FLAG)
        return;
    }
  }

  /**
   * Returns whether the source or the target of the edge has an entry in the node mark data provider.
   */
  private static boolean isAttachedToMarkedNode(Edge edge, LayoutGraph graph) {
    DataProvider markedNodes = graph.getDataProvider(OrthogonalKeys.NODE_MARK_KEY);
    // Any non-null entry for either end counts as marked; without the provider no edge is attached
    // to a marked node.
    return markedNodes != null && (markedNodes.get(edge.source()) != null || markedNodes.get(edge.target()) != null);
  }

  /**
   * Turns the layout's side position and the edge's side into one of the PLACE constants; position
   * 8, a side of null, or any pair not listed gives PLACE_UNSPECIFIED.
   */
  private int classifyPosition(Edge edge, LabelLayout layout) {
    byte position = layout.getSidePosition();
    Side side = sideOf(edge);
    if (position != 8) {
      if ((side == Side.UP && position == 16) || (side == Side.DOWN && position == 32)) {
        return PLACE_LEFT;
      }
      else if ((side == Side.UP && position == 32) || (side == Side.DOWN && position == 16)) {
        return PLACE_RIGHT;
      }
      else if ((side == Side.LEFT && position == 32) || (side == Side.RIGHT && position == 16)) {
        return PLACE_ABOVE;
      }
      else if ((side == Side.LEFT && position == 16) || (side == Side.RIGHT && position == 32)) {
        return PLACE_BELOW;
      }
    }
    return PLACE_UNSPECIFIED;
  }

  /**
   * Concatenates the label lists of the old edges in array order onto the new edge; the first
   * non-null list itself becomes the result and is appended to in place, and if all are null the
   * new edge gets null.
   */
  public void mergeLabels(Edge[] oldEdges, Edge newEdge) {
    ArrayList concatList = null;

    for (int i = 0; i < oldEdges.length; i++) {
      ArrayList list = (ArrayList) edgeLabelLists.get(oldEdges[i]);
      if (LayoutSettings.FLAG)
        return;
      if (list != null) {
        if (concatList == null) {
          concatList = list;
          if (LayoutSettings.FLAG) {
            concatList.addAll(list);
          }
        }
        else {
          concatList.addAll(list);
        }
      }
    }
    edgeLabelLists.set(newEdge, concatList);
  }

  /**
   * No work is needed before or after rerouting; these only satisfy the listener interface.
   */
  public void onBeforeRerouting(Edge e, Route[] ra, Route[] rb) {
  }

  public void onAfterRerouting(Edge e, Route[] ra, Route[] rb) {
  }

  private EdgeLabel labelOf(Node labelNode) {
    return (EdgeLabel) nodeLabelMap.get(labelNode);
  }

  /**
   * Orders labels by kind only, source before center before the rest; equal kinds compare as 0, so
   * order within a kind depends on the sorter.
   */
  static class LabelKindComparator implements Comparator {

    public int compare(Object a, Object b) {
      EdgeLabel lA = (EdgeLabel) a;
      EdgeLabel lB = (EdgeLabel) b;

      int kA = kindOf(lA.getPreferredPlacement());
      int kB = kindOf(lB.getPreferredPlacement());
      if (kA < kB) {
        return -1;
      }
      else if (kA > kB) {
        return 1;
      }
      else {
        return 0;
      }
    }

    private final static int KIND_SOURCE = 0; // labels placed at the source
    private final static int KIND_CENTER = 1; // labels placed at the center
    private final static int KIND_TARGET = 2; // all other labels

    /**
     * The center test comes first, so a label that reports both center and source counts as a
     * center label.
     */
    private int kindOf(LabelLayout layout) {
      if (layout.isAtCenter()) {
        return KIND_CENTER;
      }
      else if (layout.isAtSource() || layout.isAtCenter()) {
        return KIND_SOURCE;
      }
      else {
        return KIND_TARGET;
      }
    }
  };

  /**
   * Compares nodes by a double stored in the given map, ascending unless reverseOrder is set;
   * equal values compare as 0.
   */
  static class CoordinateComparator implements Comparator {
    private NodeMap nodeMap;
    private boolean reverseOrder;

    CoordinateComparator(NodeMap nodeMap, boolean reverseOrder) {
      this.nodeMap = nodeMap;
      this.reverseOrder = reverseOrder;
    }

    public int compare(Object o1, Object o2) {
      double d1 = nodeMap.getDouble(o1);
      double d2 = nodeMap.getDouble(o2);

      if (d1 < d2) {
        return (reverseOrder) ? 1 : -1;
      }
      else if (d1 > d2) {
        return (reverseOrder) ? -1 : 1;
      }
      else {
        return 0;
      }
    }
  };

}
