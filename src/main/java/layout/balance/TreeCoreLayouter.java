/*
 * doLayout runs every step in a fixed order and shares three node maps between them: rank (each
 * node's rank, later its row index, also handed to the placer), edgeOf (each dummy's edge) and
 * band (first a descriptor, then a band index, -1 for none). Each static helper does one step:
 * longestPathRanks and stackGridRows rewrite rank, orderRows and honourPairs sort the rows,
 * gridRowBorder and placeBands set grid rows and bands, and bendOrthogonally reroutes edges last.
 * By the end of doLayout the caller's providers under CHILD_KEY and both label keys are back, the
 * dummies are removed, and the hidden and reversed edges are restored.
 */
package layout.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import dalrarel.A.G.H.tree.NodeDescriptor;
import dalrarel.core.layout.grid.GridCell;
import dalrarel.core.layout.grid.GridColumn;
import dalrarel.core.layout.grid.GridModel;
import dalrarel.core.layout.grid.GridRow;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.algo.TopologicalOrder;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.layout.tree.support.CenterAssignment;
import dalrarel.graph.util.DataProviders;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.PortConstraint;

/**
 * The plainest layered layouter, run through the parts of this package. EdgeReverser ranks the
 * nodes and reverses the edges that point back; unless the caller fixes the rows (see
 * setLayeringStrategy), each node then goes one row below the lowest of its predecessors (longest
 * path) and a node without predecessors just above its highest successor, so that every edge
 * points down. The ranks become rows; an edge that spans several rows is split by one dummy node
 * in each row between its ends, and self-loops and edges within a row are left out. Each row is
 * ordered by the mean place of its nodes' predecessors in the row above, as far as the order pairs
 * (getOrderPairs) allow; the node placer gives the x-coordinates and the rows, layerSpacing apart,
 * the y-coordinates. At the end the dummies become the bends of their edges and the reversed edges
 * are turned back; every other edge runs straight between the centers. An edge end with a strong
 * port constraint meets its node in the middle of its side. With orthogonal edges
 * (setOrthogonalEdges), each edge between rows keeps the ends it came with, strong ones aside, and
 * turns halfway between each two rows (see bendOrthogonally).
 * <p>
 * When the graph has a provider under ORDER_KEY, the nodes with the same NodeDescriptor keep to
 * one band: the bands stand side by side in the order of their descriptors, after the nodes
 * without one, each as wide as its nodes, at least its width hint, with the descriptor's offsets
 * before and after them. Each descriptor in use learns the base, extent and level (0, 1, ... from
 * the left) of its band. A dummy keeps to the band of its edge's upper end.
 * <p>
 * When the graph carries a partition grid ({@link GridModel}), the ranks of each grid row follow
 * those of the row above, and each row learns its position and height: its top inset, its ranks
 * with their spacing and its bottom inset (an empty row: its insets), at least its minimum
 * height. Without descriptors, each column is a band of its own, empty ones included, whose
 * offsets are the column's insets and whose width hint is its minimum width less them, and each
 * column learns its band's position and width. Nodes without a cell come before the rows and
 * columns.
 */
public class TreeCoreLayouter implements dalrarel.layout.mapping.Layouter {
  /** Key of the provider that gives each node its NodeDescriptor. */
  public static final Object ORDER_KEY = "layout.balance.TreeCoreLayouter.ORDER_KEY";

  /** The same key as ORDER_KEY. */
  public static final Object SAVED_KEY = ORDER_KEY;

  private double layerSpacing = 40;

  private double rowAlignment = 0.5;

  private Layouter nodePlacer = new LabelAwareLayouter(new RowBalancer());

  /**
   * 1 by default; only 4 and 1 are told apart, and any other value means longest path.
   */
  private byte layeringStrategy = 1;

  /**
   * Null until createCenterAssignment is called; while it is null, the default layering falls back
   * to longest path.
   */
  private CenterAssignment centerAssignment;

  private final CycleReverser reverser = new EdgeReverser();

  /**
   * orderRows reads this on every run; it is the same list getOrderPairs hands out, so pairs added
   * there take effect on the next layout.
   */
  private final List orderPairs = new ArrayList();

  private boolean orthogonalEdges;

  /**
   * Whether each edge between rows runs with vertical and horizontal segments only, turning in
   * the middle of the free space between two rows; off by default.
   */
  public void setOrthogonalEdges(boolean orthogonalEdges) {
    this.orthogonalEdges = orthogonalEdges;
  }

  /** Sets the free space between two rows. */
  public void setLayerSpacing(double layerSpacing) {
    this.layerSpacing = layerSpacing;
  }

  /** The node placer; by default a RowBalancer wrapped by a LabelAwareLayouter. */
  public Layouter getNodePlacer() {
    return nodePlacer;
  }

  public void setNodePlacer(Layouter nodePlacer) {
    this.nodePlacer = nodePlacer;
  }

  /**
   * 4: the rows are EdgeReverser's ranks from the nodes marked under EdgeReverser.CHILD_KEY. 1,
   * the default, once createCenterAssignment was called: EdgeReverser's ranks from the centers of
   * the assignment, if it has any, else from where it starts without marks. Otherwise the rows go
   * by longest path over the graph with its cycles broken.
   */
  public void setLayeringStrategy(byte layeringStrategy) {
    this.layeringStrategy = layeringStrategy;
  }

  /** A new center assignment for the graph, read by the default layering. */
  public CenterAssignment createCenterAssignment(LayoutGraph graph) {
    centerAssignment = new CenterAssignment(graph);
    return centerAssignment;
  }

  /**
   * The order pairs of the rows, each an array {a, b} of two nodes: b comes after a where both
   * share a row. The caller adds and removes them.
   */
  public List getOrderPairs() {
    return orderPairs;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    if (graph.isEmpty()) {
      return;
    }
    NodeMap rank = graph.createNodeMap();
    EdgeList reversed = new EdgeList();
    Map ends = new HashMap();
    // The ends are saved only for orthogonal edges, because the flag is part of the loop
    // condition; only then are they set back in the last loop, after resetPath has run.
    for (EdgeCursor ec = graph.edges(); orthogonalEdges && ec.ok(); ec.next()) {
      ends.put(ec.edge(), new PointD[] {graph.getSourcePointRel(ec.edge()), graph.getTargetPointRel(ec.edge())});
    }
    // The caller's provider is kept so it can be put back once the reverser has read the temporary
    // one; if it is null, put removes the key.
    DataProvider marks = graph.getDataProvider(EdgeReverser.CHILD_KEY);
    if (layeringStrategy != 4) {
      final CenterAssignment centers = centerAssignment;
      // Marks the centers of the assignment. It is captured as a final local for the anonymous
      // class; with no assignment every node reads false, so the reverser starts without marks.
      graph.addDataProvider(EdgeReverser.CHILD_KEY, new ObjectDataProvider() {
        public boolean getBool(Object node) {
          return centers != null && centers.isCenter((Node)node);
        }
      });
    }
    int rankCount = reverser.reverseCycleEdges(graph, rank, reversed);
    // Only strategy 4, and strategy 1 with an assignment, keep the reverser's ranks. For example,
    // the default 1 without createCenterAssignment, or 2, goes by longest path.
    if (layeringStrategy != 4 && (layeringStrategy != 1 || centerAssignment == null)) {
      rankCount = longestPathRanks(graph, rank, reversed);
    }
    GridModel grid = GridModel.fromGraph(graph);
    DataProvider cells = grid != null ? graph.getDataProvider(GridModel.CELL_KEY) : null;
    // Grid rows are stacked only when the graph also has a cell provider; rank is then renumbered,
    // and the row count below follows the grid's ranks.
    GridRow[] gridRows = cells != null ? stackGridRows(graph, grid, cells, rank) : null;
    NodeList[] rows = new NodeList[gridRows != null ? gridRows.length : rankCount];
    put(graph, EdgeReverser.CHILD_KEY, marks);

    // edges within a row are hidden; an edge over several rows gives way to a chain of dummies
    EdgeList hidden = new EdgeList();
    NodeMap edgeOf = graph.createNodeMap();
    Map chains = new HashMap();
    // Taken as an array before the loop, so the dummy edges created inside it are never visited.
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      Edge edge = edges[i];
      int from = rank.getInt(edge.source());
      int to = rank.getInt(edge.target());
      // An edge to the next rank stays visible as it is. Every other edge, including self-loops
      // and upward or same-rank edges, is hidden, and only a downward one gets a chain.
      if (to == from + 1) {
        continue;
      }
      hidden.add(edge);
      graph.hide(edge);
      NodeList chain = new NodeList();
      Node last = edge.source();
      // Example: from 2, to 5 gives dummies at ranks 3 and 4 and the edges source to d3, d3 to d4,
      // d4 to target; with to at most from, this loop runs zero times.
      for (int r = from + 1; r < to; r++) {
        Node dummy = graph.createNode();
        graph.setSize(dummy, 0, 0);
        rank.setInt(dummy, r);
        edgeOf.set(dummy, edge);
        graph.createEdge(last, dummy);
        chain.add(dummy);
        last = dummy;
      }
      // Without this check, an edge within a row or pointing up would get a visible edge straight
      // from its source to its target.
      if (to > from) {
        graph.createEdge(last, edge.target());
        chains.put(edge, chain);
      }
    }

    for (int r = 0; r < rows.length; r++) {
      rows[r] = new NodeList();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Every rank value is a valid index here, since rows has one list per rank or per stacked
      // grid rank.
      rows[rank.getInt(nc.node())].add(nc.node());
    }
    DataProvider descriptors = graph.getDataProvider(ORDER_KEY);
    List bands = new ArrayList();
    boolean columnBands = descriptors == null && cells != null;
    if (columnBands) {
      descriptors = columnBands(grid, cells, bands);
    }
    NodeMap band = graph.createNodeMap();
    if (descriptors != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Edge edge = (Edge)edgeOf.get(nc.node());
        // A dummy takes the descriptor of its hidden edge's source, the end above it.
        Object descriptor = descriptors.get(edge != null ? edge.source() : nc.node());
        band.set(nc.node(), descriptor);
        if (descriptor != null && !bands.contains(descriptor)) {
          bands.add(descriptor);
        }
      }
      Collections.sort(bands);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // band becomes an index into the sorted list. A node without a descriptor gets
        // indexOf(null), which is -1 because null is never added, so those nodes sort first.
        band.setInt(nc.node(), bands.indexOf(band.get(nc.node())));
      }
    }
    // This runs after the dummies and bands exist, so dummies are ordered by band and by
    // predecessor like any other node.
    orderRows(graph, rows, band, orderPairs);

    double y = 0;
    double[] tops = new double[rows.length];
    double[] bottoms = new double[rows.length];
    for (int r = 0; r < rows.length; r++) {
      // With a grid, gridRowBorder may move y past insets and empty grid rows before this rank
      // starts.
      y = gridRows != null ? gridRowBorder(grid, gridRows, r, y) : y;
      double height = 0;
      for (NodeCursor nc = rows[r].nodes(); nc.ok(); nc.next()) {
        height = Math.max(height, graph.getHeight(nc.node()));
      }
      tops[r] = y;
      bottoms[r] = y + height;
      for (NodeCursor nc = rows[r].nodes(); nc.ok(); nc.next()) {
        // Example: heights 30 and 50 with spacing 40 put row 1 at top 70 and bottom 120; a node 20
        // high in that row, with alignment 0.5, gets y 70 + 15 = 85.
        graph.setLocation(nc.node(), graph.getX(nc.node()), y + (height - graph.getHeight(nc.node())) * rowAlignment);
      }
      // tops and bottoms keep each row's span for bendOrthogonally, which turns edges midway
      // between one row's bottom and the next row's top.
      y += height + layerSpacing;
    }
    if (gridRows != null) {
      // Closes the last grid row and places any empty grid rows after it.
      gridRowBorder(grid, gridRows, rows.length, y);
    }

    // the placer's wrappers need both label providers
    DataProvider left = graph.getDataProvider(Layouter.LEFT_LABEL_KEY);
    DataProvider right = graph.getDataProvider(Layouter.RIGHT_LABEL_KEY);
    DataProvider none = DataProviders.createConstantDataProvider(null);
    put(graph, Layouter.LEFT_LABEL_KEY, left != null ? left : none);
    put(graph, Layouter.RIGHT_LABEL_KEY, right != null ? right : none);
    // Tells the placer which nodes are dummies, and for which edges, before it places the rows.
    nodePlacer.setNodeMap(edgeOf);
    try {
      // rank serves as the index provider because each node's rank is now its row index.
      nodePlacer.layoutGraph(graph, rows, rank);
    } finally {
      // Runs even when the placer throws, so the caller's label providers come back, or the keys
      // are removed where there were none.
      put(graph, Layouter.LEFT_LABEL_KEY, left);
      put(graph, Layouter.RIGHT_LABEL_KEY, right);
    }
    if (descriptors != null) {
      // Bands are moved after the placer, so its order and gaps within each band stay and are only
      // shifted.
      placeBands(graph, bands, band);
    }
    for (int i = 0; columnBands && i < bands.size(); i++) {
      NodeDescriptor descriptor = (NodeDescriptor)bands.get(i);
      // Band i is taken as grid column i.
      grid.getColumn(i).setPosition(descriptor.getBase());
      grid.getColumn(i).setSize(descriptor.getExtent());
    }

    // the dummies' centers become bends
    Map bends = new HashMap();
    for (Iterator it = chains.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      List points = new ArrayList();
      for (NodeCursor nc = ((NodeList)entry.getValue()).nodes(); nc.ok(); nc.next()) {
        // Each dummy's center becomes one bend, in chain order from the upper end down.
        points.add(graph.getCenter(nc.node()));
        graph.removeNode(nc.node());
      }
      bends.put(entry.getKey(), points);
    }
    for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Every edge's path goes through resetPath first; a chained edge then gets its dummies'
      // centers as its points.
      EdgeShifter.resetPath(graph, ec.edge());
      if (bends.containsKey(ec.edge())) {
        graph.setPoints(ec.edge(), (List)bends.get(ec.edge()));
      }
    }
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      // Turns the edge back to the caller's direction; reversing the layout too keeps the points
      // running from the new source to the new target.
      graph.reverseEdge(ec.edge());
      EdgeShifter.reverse(graph.getLayout(ec.edge()));
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      int from = rank.getInt(edge.source());
      // Read after the reversal, so a turned-back edge runs from a higher rank to a lower one and
      // takes step -1. An edge whose ends share a rank is never bent.
      boolean bend = orthogonalEdges && from != rank.getInt(edge.target());
      if (bend) {
        // The saved ends are set back before the port constraints, so a strong constraint still
        // wins over them.
        graph.setSourcePointRel(edge, ((PointD[])ends.get(edge))[0]);
        graph.setTargetPointRel(edge, ((PointD[])ends.get(edge))[1]);
      }
      PortConstraint source = PortConstraint.forSource(graph, edge);
      PortConstraint target = PortConstraint.forTarget(graph, edge);
      if (source != null && source.isStrong()) {
        graph.setSourcePointRel(edge, source.pointOn(graph.getWidth(edge.source()), graph.getHeight(edge.source())));
      }
      if (target != null && target.isStrong()) {
        graph.setTargetPointRel(edge, target.pointOn(graph.getWidth(edge.target()), graph.getHeight(edge.target())));
      }
      if (bend) {
        // Runs last, once both ends are fixed, because the path it reads starts and ends at them.
        bendOrthogonally(graph, edge, from, from < rank.getInt(edge.target()) ? 1 : -1, tops, bottoms);
      }
    }
    graph.disposeNodeMap(rank);
    graph.disposeNodeMap(edgeOf);
    graph.disposeNodeMap(band);
  }

  /**
   * Routes an edge from row to row (step 1 down, -1 up) through its points, its source end, the
   * places of its dummies and its target end: from each point straight on to the middle of the
   * free space before the next row, along it to the x of the next point, where the two differ,
   * and on to that point.
   */
  private static void bendOrthogonally(LayoutGraph graph, Edge edge, int from, int step, double[] tops, double[] bottoms) {
    List path = graph.getPathList(edge);
    List bends = new ArrayList();
    // The path must hold one point per row reached: the source end, one point per dummy and the
    // target end; from moves one rank per segment.
    for (int i = 1; i < path.size(); i++, from += step) {
      PointD a = (PointD)path.get(i - 1);
      PointD b = (PointD)path.get(i);
      int upper = Math.min(from, from + step);
      // upper is the row above the gap being crossed. Step 1 from 2 uses rows 2 and 3; step -1
      // from 5 uses rows 4 and 5, so middle is (bottoms[4] + tops[5]) / 2.
      double middle = (bottoms[upper] + tops[upper + 1]) / 2;
      // A vertical segment needs no turn; otherwise two bends make a step at the middle of the
      // gap.
      if (a.x != b.x) {
        bends.add(new PointD(a.x, middle));
        bends.add(new PointD(b.x, middle));
      }
    }
    // Replaces the dummy centers set earlier with the turns alone; the straight runs through the
    // dummies need no points.
    graph.setPoints(edge, bends);
  }

  /**
   * Ranks the nodes anew, each one below the lowest of its predecessors, after reversing the edges
   * that still close a cycle (within one of EdgeReverser's ranks); a node without predecessors
   * then goes down to just above its highest successor. Gives the number of ranks.
   */
  private static int longestPathRanks(LayoutGraph graph, NodeMap rank, EdgeList reversed) {
    // place records each node's index in this order. Every edge that runs against the order is
    // reversed and appended to reversed, so afterwards all edges run forward.
    NodeList order = TopologicalOrder.compute(graph);
    NodeMap place = graph.createNodeMap();
    int i = 0;
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      place.setInt(nc.node(), i++);
      rank.setInt(nc.node(), 0);
    }
    Edge[] edges = graph.getEdgeArray();
    for (int k = 0; k < edges.length; k++) {
      if (place.getInt(edges[k].source()) > place.getInt(edges[k].target())) {
        reversed.append(edges[k]);
        graph.reverseEdge(edges[k]);
      }
    }
    int rankCount = 0;
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      int r = rank.getInt(nc.node());
      rankCount = Math.max(rankCount, r + 1);
      // Pushing ranks in order means a node's rank is final before it is read, because every
      // predecessor comes earlier. Self-loops are skipped so a node never pushes itself down.
      for (NodeCursor successors = nc.node().successors(); successors.ok(); successors.next()) {
        if (successors.node() != nc.node()) {
          rank.setInt(successors.node(), Math.max(rank.getInt(successors.node()), r + 1));
        }
      }
    }
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      // Example: a to b to c plus d to c gives ranks 0, 1, 2 and 0; d has no predecessors, so it
      // moves to 2 - 1 = 1. rankCount is taken before this step and stays valid, since lifting
      // never raises a rank.
      if (nc.node().inDegree() == 0 && nc.node().outDegree() > 0) {
        int r = rankCount;
        for (NodeCursor successors = nc.node().successors(); successors.ok(); successors.next()) {
          r = Math.min(r, rank.getInt(successors.node()) - 1);
        }
        rank.setInt(nc.node(), r);
      }
    }
    graph.disposeNodeMap(place);
    return rankCount;
  }

  /**
   * Orders each row by band, then by the mean place of its nodes' predecessors in the row above;
   * a node without predecessors keeps its place; then by the order pairs.
   */
  private static void orderRows(LayoutGraph graph, NodeList[] rows, final NodeMap band, List pairs) {
    // place holds each node's position in its ordered row, and the next row reads it.
    final NodeMap place = graph.createNodeMap();
    Comparator order = new Comparator() {
      public int compare(Object o1, Object o2) {
        int c = Integer.compare(band.getInt(o1), band.getInt(o2));
        return c != 0 ? c : Double.compare(place.getDouble(o1), place.getDouble(o2));
      }
    };
    for (int r = 0; r < rows.length; r++) {
      int i = 0;
      for (NodeCursor nc = rows[r].nodes(); nc.ok(); nc.next(), i++) {
        double sum = 0;
        // Visible edges now link only neighbouring rows, downward, so every predecessor lies in
        // the row above and is already numbered; row 0 has none and keeps its order. Example:
        // predecessors at places 1 and 4 give 2.5.
        NodeCursor predecessors = nc.node().predecessors();
        for (; predecessors.ok(); predecessors.next()) {
          sum += place.getDouble(predecessors.node());
        }
        place.setDouble(nc.node(), predecessors.size() > 0 ? sum / predecessors.size() : i);
      }
      rows[r].sort(order);
      if (!pairs.isEmpty()) {
        // The pairs run after the sort and can override both band and place.
        honourPairs(rows[r], pairs);
      }
      i = 0;
      // Renumbered after sorting so the next row reads whole-number places.
      for (NodeCursor nc = rows[r].nodes(); nc.ok(); nc.next()) {
        place.setDouble(nc.node(), i++);
      }
    }
    graph.disposeNodeMap(place);
  }

  /**
   * Reorders the row so that each node comes after the nodes the order pairs put before it, and
   * keeps its order otherwise; where all wait, as in a cycle of pairs, the first goes on.
   */
  private static void honourPairs(NodeList row, List pairs) {
    List rest = new ArrayList(row);
    row.clear();
    // The loop takes the first node that waits for nobody still left, or the first node of all
    // when every one waits, which breaks a cycle of pairs. Example: row a, b, c with the pair {c,
    // a}: a waits for c, so b goes first, then c, then a.
    while (!rest.isEmpty()) {
      Object next = rest.get(0);
      for (Iterator it = rest.iterator(); it.hasNext();) {
        Object node = it.next();
        if (!waits(node, rest, pairs)) {
          next = node;
          break;
        }
      }
      rest.remove(next);
      row.add(next);
    }
  }

  /** Whether a pair puts one of the nodes before the node. */
  private static boolean waits(Object node, List nodes, List pairs) {
    for (Iterator it = pairs.iterator(); it.hasNext();) {
      Object[] pair = (Object[])it.next();
      // Nodes are compared by identity; a pair whose first node is outside the row, or already
      // placed, never holds the node back.
      if (pair[1] == node && nodes.contains(pair[0])) {
        return true;
      }
    }
    return false;
  }

  /** Moves the nodes of each band, from band -1 (no descriptor) on, beside the band before. */
  private static void placeBands(LayoutGraph graph, List bands, NodeMap band) {
    double base = 0;
    // Band -1 holds the nodes without a descriptor and comes first; base then grows by each band's
    // extent.
    for (int b = -1; b < bands.size(); b++) {
      NodeDescriptor descriptor = b < 0 ? null : (NodeDescriptor)bands.get(b);
      double min = Double.MAX_VALUE;
      double max = -Double.MAX_VALUE;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (band.getInt(nc.node()) == b) {
          min = Math.min(min, graph.getX(nc.node()));
          max = Math.max(max, graph.getX(nc.node()) + graph.getWidth(nc.node()));
        }
      }
      // An empty band: band -1 is skipped, but a descriptor's band still takes up its offsets and
      // width hint, measured from zero.
      if (min > max) {
        if (descriptor == null) {
          continue;
        }
        min = max = 0;
      }
      double offset = descriptor != null ? descriptor.getOffsetA() : 0;
      double extent = max - min;
      if (descriptor != null) {
        // Example: nodes spanning x 40 to 100, offsets 5 and 10, width hint 80, base 120. The
        // extent is 5 + 80 + 10 = 95, the nodes shift by 120 + 5 - 40 = 85 to span 125 to 185, and
        // the next band starts at 215.
        extent = offset + Math.max(descriptor.getWidthHint(), extent) + descriptor.getOffsetB();
        descriptor.setBase(base);
        descriptor.setExtent(extent);
        descriptor.setLevel(b);
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (band.getInt(nc.node()) == b) {
          graph.setLocation(nc.node(), graph.getX(nc.node()) + base + offset - min, graph.getY(nc.node()));
        }
      }
      base += extent;
    }
  }

  /** Registers the provider under the key, or removes the key for null. */
  private static void put(LayoutGraph graph, Object key, DataProvider provider) {
    if (provider == null) {
      graph.removeDataProvider(key);
    } else {
      graph.addDataProvider(key, provider);
    }
  }

  /** Where a node lies in its row: 0 at the top, 0.5 (the default) centred, 1 at the bottom. */
  public void setRowAlignment(double rowAlignment) {
    this.rowAlignment = rowAlignment;
  }

  /**
   * Renumbers the ranks so that those of each grid row follow the row above, with no gap: the
   * nodes without a cell first, then row 0, 1, ... Gives the grid row of each rank, null for the
   * nodes without a cell.
   */
  private static GridRow[] stackGridRows(LayoutGraph graph, GridModel grid, DataProvider cells, NodeMap rank) {
    // Slot 0 is for nodes without a cell and slot k for grid row k - 1; each set holds the
    // distinct old ranks in use there, sorted.
    TreeSet[] used = new TreeSet[grid.getRows().size() + 1];
    for (int k = 0; k < used.length; k++) {
      used[k] = new TreeSet();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      used[gridRowKey(cells, nc.node())].add(Integer.valueOf(rank.getInt(nc.node())));
    }
    List ranks = new ArrayList();
    int[] first = new int[used.length];
    for (int k = 0; k < used.length; k++) {
      // first[k] is where the ranks of slot k start; a grid row with no nodes adds none and so
      // gets no rank.
      first[k] = ranks.size();
      for (int i = 0; i < used[k].size(); i++) {
        ranks.add(k > 0 ? grid.getRow(k - 1) : null);
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int k = gridRowKey(cells, nc.node());
      // The new rank counts the used ranks below the old one. Example: old rank {0} without a
      // cell, {0, 2} in row 0 and {1, 3} in row 1 give first 0, 1, 3; a row 0 node at old rank 2
      // becomes 2, and a row 1 node at old rank 1 becomes 3.
      rank.setInt(nc.node(), first[k] + used[k].headSet(Integer.valueOf(rank.getInt(nc.node()))).size());
    }
    return (GridRow[])ranks.toArray(new GridRow[ranks.size()]);
  }

  /** 0 for a node without a cell, else 1 more than the index of its cell's row. */
  private static int gridRowKey(DataProvider cells, Object node) {
    GridCell cell = (GridCell)cells.get(node);
    return cell != null ? cell.getRow().getIndex() + 1 : 0;
  }

  /**
   * Where rank r (rank count: the end) starts another grid row, ends the grid row of rank r - 1
   * at y (its bottom inset added), places the empty grid rows between them one after the other
   * and starts the new one (its top inset added); gives the y to go on from.
   */
  private static double gridRowBorder(GridModel grid, GridRow[] gridRows, int r, double y) {
    GridRow before = r > 0 ? gridRows[r - 1] : null;
    GridRow row = r < gridRows.length ? gridRows[r] : null;
    // Same grid row as the rank before, so there is nothing to close; at the end, where r equals
    // the length, it goes on anyway to close the last row.
    if (row == before && r < gridRows.length) {
      return y;
    }
    if (before != null) {
      // y arrives past the last rank's spacing, so the size covers the row's ranks, the spacing
      // after them and its bottom inset, counted from its position. Example: position 0, y 170 and
      // bottom inset 10 give size 180.
      before.setSize(y + before.getBottomInset() - before.getPosition());
      // Read back from the row rather than added up, so y goes on from wherever the row ends.
      y = before.getPosition() + before.getSize();
    }
    // The grid rows in between have no ranks and get just their insets; at the end this runs
    // through the last grid row.
    for (int i = before != null ? before.getIndex() + 1 : 0; i < (row != null ? row.getIndex() : grid.getRows().size()); i++) {
      GridRow empty = grid.getRow(i);
      empty.setPosition(y);
      empty.setSize(empty.getTopInset() + empty.getBottomInset());
      y += empty.getSize();
    }
    if (row != null) {
      row.setPosition(y);
      // The top inset is added so that the new row's first rank starts below it.
      y += row.getTopInset();
    }
    return y;
  }

  /** Adds a descriptor for each grid column to the bands and gives each node its cell's. */
  private static DataProvider columnBands(GridModel grid, final DataProvider cells, final List bands) {
    for (int i = 0; i < grid.getColumns().size(); i++) {
      GridColumn column = grid.getColumn(i);
      NodeDescriptor descriptor = new NodeDescriptor(Integer.valueOf(i));
      descriptor.setOffsetA(column.getLeftInset());
      descriptor.setOffsetB(column.getRightInset());
      // The hint is the minimum size less the insets, so offsets plus hint equal the column's
      // minimum size, and the band's extent never falls below it.
      descriptor.setWidthHint(column.getMinSize() - column.getLeftInset() - column.getRightInset());
      bands.add(descriptor);
    }
    return new ObjectDataProvider() {
      public Object get(Object node) {
        GridCell cell = (GridCell)cells.get(node);
        // Reads the shared bands list when called, so a cell's column index picks that column's
        // descriptor; a node without a cell gets null and so band -1.
        return cell != null ? bands.get(cell.getColumn().getIndex()) : null;
      }
    };
  }
}
