package layout.balance;

import java.util.Comparator;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.Logger;
import dalrarel.graph.algo.TopologicalOrder;
import dalrarel.graph.geom.PointD;

/**
 * Class that places the nodes of the rows from left to right and then moves
 * them towards the median x-coordinate of their neighbors.
 * 
 */
public class RowBalancer extends LayoutSupport {

  /**
   * Main method which calculates and assigns the actual node positions.
   * 
   * @param rows NodeList[] associating row-Integer instances with arrays of
   * nodes
   * @param nodeToIndexDataProvider DataProvider associating node-Integer
   * instances with row-Integer indices
   */
  protected void balanceRows(NodeList[] rows, DataProvider nodeToIndexDataProvider) {
    boolean BREAK_FLAG = LayoutSupport.OPTIMIZED_ROUTING;
    prepareRows(graph, rows);
    // current absolute x-coordinate of a row's right border
    double[] rightBorder = new double[rows.length];
    Graph condensed = new Graph();
    NodeMap sourceToCondensedTarget = condensed.createNodeMap();
    buildRowChains(graph, rows, condensed, sourceToCondensedTarget);
    // Chains are placed in topological order of the condensed graph, so a chain comes after every
    // chain left of it in any row.
    NodeList chainNodes = TopologicalOrder.compute(condensed);
    // layout of the multi-chains in topological order
    NodeCursor cit = chainNodes.nodes();
    while (cit.ok()) {
      Node tail = cit.node();
      NodeList chain = (NodeList)sourceToCondensedTarget.get(tail);
      // absolute position where chain is to be placed
      double position = 0;
      if (BREAK_FLAG)
        return;
      // set position of the horizontally most restricted node in chain
      // according to left border position
      for (NodeCursor chainCursor = chain.nodes(); chainCursor.ok(); chainCursor
          .next()) {
        Node node = chainCursor.node();
        // All members of a chain share one center, the one the tightest row requires. Example:
        // borders 0 and 30 with widths 20 and 10 give max(10, 35) = 35.
        position = Math.max(position, rightBorder[nodeToIndexDataProvider
            .getInt(node)]
            + graph.getWidth(node) / 2);
      }
      // apply position and update rightBorders
      for (NodeCursor chainCursor = chain.nodes(); chainCursor.ok(); chainCursor
          .next()) {
        Node node = (Node)chainCursor.node();
        graph.setCenter(node, position, graph.getCenterY(node));
        // The next node of this row must start at least nodeSpacing to the right. Example: center
        // 35, width 10, spacing 5 gives a border of 45.
        rightBorder[nodeToIndexDataProvider.getInt(node)] = position
            + graph.getWidth(node) / 2 + nodeSpacing;
      }
      cit.next();
    }
    // balance nodes within rows
    balanceNodesInRows(rows);
  }

  /**
   * Creates a condensed graph determining the horizontal order of nodes within
   * the single rows. Every node of the condensed graph stands for a chain of
   * nodes with exactly one incoming and one outgoing edge or for a single
   * other node. Consecutive nodes within a row are connected by edges of the
   * condensed graph. A chain that occurs in a row in another order than in an
   * earlier row is split.
   * 
   * @param source the source graph
   * @param rows NodeList[] associating row-Integer instances with arrays of
   * nodes
   * @param condensedTarget the target structure for the condensed graph
   * @param sourceToCondensedTarget NodeMap associating nodes of
   * <code>condensedTarget</code> with the lists of nodes of
   * <code>source</code> they stand for.
   */
  void buildRowChains(Graph source, NodeList[] rows,
      Graph condensedTarget, NodeMap sourceToCondensedTarget) {
    boolean BREAK_FLAG = LayoutSupport.OPTIMIZED_ROUTING;
    Node chainNode = null;
    // Temporary map from each source node to its condensed node. It is disposed at the end.
    NodeMap sourceToCondensedSourceNodes = source.createNodeMap();
    int nodeCount;
    // build chains of nodes with exactly one incoming and one outgoing edge
    src: {
      for (NodeCursor nc = source.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        boolean process = isChainNode(n);
        if (BREAK_FLAG) {
          nodeCount = process ? 1 : 0;
          break src;
        }
        if (process) {
          // A chain node is met again when walking from an earlier member already collected it.
          if (sourceToCondensedSourceNodes.get(n) != null) {
            // chain node already marked as processed before
            continue;
          }
          // new node for condensedTarget as src's node was a chain node
          NodeList snl = new NodeList();
          snl.add(n);
          chainNode = condensedTarget.createNode();
          sourceToCondensedSourceNodes.set(n, chainNode);
          // collect chain members (predecessors)
          for (Node member = n.firstInEdge().source(); isChainNode(member); member = member
              .firstInEdge().source()) {
            sourceToCondensedSourceNodes.set(member, chainNode);
            snl.addFirst(member);
          }
          // collect chain members (successors)
          for (Node member = n.firstOutEdge().target(); isChainNode(member); member = member
              .firstOutEdge().target()) {
            sourceToCondensedSourceNodes.set(member, chainNode);
            snl.addLast(member);
          }
          sourceToCondensedTarget.set(chainNode, snl);
        } else {
          // a node outside of chains forms a chain of its own
          chainNode = condensedTarget.createNode();
          NodeList snl = new NodeList();
          snl.add(n);
          sourceToCondensedTarget.set(chainNode, snl);
          sourceToCondensedSourceNodes.set(n, chainNode);
        }
      }
      nodeCount = source.nodeCount();
    }
    // positions[k] is the 1-based place of condensed node k in the last row that contained it. 0
    // means the node has not been placed yet.
    int[] positions = new int[nodeCount];
    // search the rows to create the new edges
    for (int i = 0; i < rows.length; i++) {
      NodeList iRow = rows[i];
      int lastPos = 0;
      NodeCursor nc = iRow.nodes();
      if (BREAK_FLAG)
        return;
      nc.toFirst();
      Node sourceNode = null, condensedSourceNode = null;
      int pos;
      // The first pass over the row only detects order conflicts. It ends with the cursor back on
      // the first node and condensedSourceNode set to that node's condensed node.
      for (;;) {
        if (!nc.ok()) {
          nc.toFirst();
          condensedSourceNode = (Node)sourceToCondensedSourceNodes.get(nc
              .node());
          break;
        }
        sourceNode = (Node)nc.node();
        condensedSourceNode = (Node)sourceToCondensedSourceNodes
            .get(sourceNode);
        pos = positions[condensedSourceNode.index()];
        // first already processed if pos > 0
        if (pos != 0) {
          // lastPos is the largest position seen so far in this row. A smaller pos after it means
          // the earlier row ordered the chain differently.
          lastPos = (lastPos < pos) ? pos : lastPos;
          // the chain got a position in an earlier row that does not fit
          // the order of this row: the part of the chain starting at this
          // node is moved to a new condensed node.
          if (pos < lastPos) {
            chainNode = condensedTarget.createNode();
            NodeList old = (NodeList)sourceToCondensedTarget
                .get(condensedSourceNode);
            NodeList newSnl = new NodeList();
            sourceToCondensedTarget.set(chainNode, newSnl);
            // This node and the chain members after it move to the new condensed node. popLast
            // removes the same number of nodes from the end of the old list, so they must be its
            // last entries.
            for (Node chainNodeMember = sourceNode; isChainNode(chainNodeMember);chainNodeMember = chainNodeMember
                .firstOutEdge().target()) {
              sourceToCondensedSourceNodes.set(chainNodeMember, chainNode);
              newSnl.addLast(chainNodeMember);
              // node has been removed from the original multi chain
              old.popLast();
            }
          }
        }
        nc.next();
      }
      // positions within a row start at 1
      sourceNode = condensedSourceNode;
      pos = 1;
      // Starting at 1 keeps 0 free to mean "not yet placed".
      positions[sourceNode.index()] = pos++;
      // connect consecutive condensed nodes of the row
      for (nc.next(); nc.ok();) {
        // get the condensed source node for every one but the first node in
        // the row
        condensedSourceNode = (Node)sourceToCondensedSourceNodes
            .get(nc.node());
        // Only one edge is created per pair of consecutive condensed nodes, even when several rows
        // contain the pair.
        Edge e = sourceNode.getEdgeTo(condensedSourceNode);
        if (e == null) {
          // an edge not yet been created between these two representative
          // reps
          condensedTarget.createEdge(sourceNode, condensedSourceNode);
        }
        // set position of the new node and assign current as predecessor
        // in the row (of the condensed graph).
        positions[condensedSourceNode.index()] = pos++;
        sourceNode = condensedSourceNode;
        nc.next();
      }
    }
    source.disposeNodeMap(sourceToCondensedSourceNodes);
  }

  private boolean isChainNode(Node n) {
    {
      return (n.inDegree() == 1 && n.outDegree() == 1);
    }
  }

  /**
   * Moves the nodes of the rows towards the median x-coordinate of their
   * neighbors while keeping the order within the rows.
   * 
   * @param rows NodeList[] associating row-Integer instances with arrays of
   * nodes
   */
  void balanceNodesInRows(NodeList[] rows) {
    boolean BREAK_FLAG = LayoutSupport.OPTIMIZED_ROUTING;
    Logger.debug(this, "balanceLayout");
    // orders edges by the x-coordinate of their targets
    Comparator c1 = new Comparator() {
      public int compare(Object p0, Object p1) {
        return compareByX(((Edge)p0).target(), ((Edge)p1)
            .target());
      }
    };
    // orders edges by the x-coordinate of their sources
    Comparator c2 = new Comparator() {
      public int compare(Object p0, Object p1) {
        return compareByX(((Edge)p0).source(), ((Edge)p1)
            .source());
      }
    };
    // sort every nodes incoming/outgoing edge list
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      n.sortOutEdges(c1);
      n.sortInEdges(c2);
      nc.next();
      if (BREAK_FLAG)
        break;
    }
    // three rounds of a Down phase followed by an Up phase
    for (int repeatCount = 0; repeatCount < 3; repeatCount++) {
      boolean top = true;
      // index of the current row
      int nodePosition = 0;
      // value compared with the last row index to decide whether the Down
      // phase goes on
      int probe = nodePosition;
      row: while (true) {
        // Example for 3 rows: the Down phase handles rows 0 and 1 using successors, and the Up
        // phase handles rows 2 and 1 using predecessors. Row 0 is never handled by the Up phase.
        if (top && probe >= rows.length - 1) {
          // the Up phase starts at the last row
          top = false;
          nodePosition = rows.length - 1;
        }
        if (!top && nodePosition <= 0)
          break;
        // absolute coordinate that limits the visible area for a node in a
        // row, i.e. a node mustn't be shifted to higher (right) positions.
        // initial right border is infinity as no restrictions exist as of now
        double upperLimitX = Double.MAX_VALUE;
        NodeCursor rowcursor = rows[nodePosition].nodes();
        if (top)
          Logger.debug(this, "ROW : " + nodePosition);
        // the nodes of a row are processed from right to left
        if (top || BREAK_FLAG) {
          for (rowcursor.toLast(); rowcursor.ok(); rowcursor.prev()) {
            Node node = rowcursor.node();
            Logger.debug(this, "balancing node " + node + " old centerX = "
                + graph.getCenter(node).getX());
            // chain nodes keep their position
            boolean involvedInChain = isChainNode(node);
            if (BREAK_FLAG) {
              probe = involvedInChain ? 1 : 0;
              top = true;
              continue row;
            }
            if (!involvedInChain) {
              // move the node towards the median of its neighbors
              double medianX = 0;
              double separation = 0;
              // The median is a center, so half the width is subtracted to get the left x.
              medianX = medianX(node, node.successors())
                  - graph.getWidth(node) / 2;
              Logger.debug(this, "medianX = " + medianX + "  upperLimitX = "
                  + upperLimitX);
              // keep the node left of the next node in the row
              separation = upperLimitX - graph.getWidth(node);
              // and never move it to the left
              medianX = Math.max(graph.getX(node), Math.min(medianX,
                  separation));
              // keep the y-coordinate
              Logger.debug(this, "node " + node + " previous posX = "
                  + graph.getX(node) + " freshX = " + medianX);
              graph.setLocation(node, new PointD(medianX, graph
                  .getY(node)));
            }
            // at least one gap must be kept between nodes within a row
            upperLimitX = graph.getX(node) - nodeDistance();
          }
          nodePosition++;
          if (BREAK_FLAG) {
            top = false;
            nodePosition = rows.length - 1;
          } else {
            probe = nodePosition;
          }
        } else {
          for (rowcursor.toLast(); rowcursor.ok(); rowcursor.prev()) {
            Node node = rowcursor.node();
            if (!isChainNode(node)) {
              double medianX = medianX(node, node.predecessors())
                  - graph.getWidth(node) / 2;
              medianX = Math.max(graph.getX(node), Math.min(medianX,
                  upperLimitX - graph.getWidth(node)));
              graph.setLocation(node, new PointD(medianX, graph
                  .getY(node)));
            }
            upperLimitX = graph.getX(node) - nodeDistance();
          }
          nodePosition--;
        }
      }
      if (BREAK_FLAG)
        return;
    }
  }

  /**
   * Compares the x-coordinates of two nodes.
   */
  private int compareByX(Node n1, Node n2) {
    return compareDoubles(graph.getX(n1), graph.getX(n2));
  }

  private static int compareDoubles(double d1, double d2) {
    // NaN on either side compares as equal.
    return d1 > d2 ? 1 : d1 < d2 ? -1 : 0;
  }

  /**
   * Returns the center x-coordinate of the median node of the given cursor,
   * or the center x-coordinate of the given node if the cursor is empty.
   * 
   * @param node the node whose own center is used for an empty cursor
   * @param cursor the nodes to take the median of
   * @return middle value
   */
  double medianX(Node node, NodeCursor cursor) {
    boolean BREAK_FLAG = LayoutSupport.OPTIMIZED_ROUTING;
    // Without neighbors the node's own center is returned, which leaves the node where it is.
    if (!cursor.ok()) {
      double center = graph.getCenter(node).getX();
      if (!BREAK_FLAG)
        return center;
    }
    // The cursor must be on its first element. Example: for size 3 or 4 it advances one step to
    // the second element, so an even count takes the lower median.
    for (int i = (cursor.size() - 1) / 2; i > 0; --i) {
      cursor.next();
      if (BREAK_FLAG)
        break;
    }
    return graph.getCenter(cursor.node()).getX();
  }

}
