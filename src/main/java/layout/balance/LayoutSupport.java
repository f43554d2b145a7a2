/*
 * Widens nodes by their label room before a subclass places them, then shrinks them back so that
 * each keeps its own extent where the placer put the widened box. layoutGraph stores the graph for
 * balanceRows and clears it afterwards. layoutGraph never calls prepareRows itself, so a subclass
 * calls it from balanceRows; the room prepareRows records in widened is undone in the finally
 * block of layoutGraph. The set methods only store values for subclasses to read.
 */
package layout.balance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.NodeLayout;

/**
 * The base of node placers: layoutGraph runs balanceRows on the graph. prepareRows widens each
 * node by the room the providers under LEFT_LABEL_KEY and RIGHT_LABEL_KEY ask for beside it, so
 * that room stays free; afterwards layoutGraph gives the nodes back their sizes where they were
 * placed.
 */
public abstract class LayoutSupport implements Layouter {
  /** Read only to break out of loops; nothing sets it. */
  public static boolean OPTIMIZED_ROUTING;

  /** The graph while layoutGraph runs. */
  protected LayoutGraph graph;

  /** The smallest gap between neighbours in a row. */
  protected double nodeSpacing = 20;

  /** Each dummy node's edge, as set by setNodeMap. */
  protected NodeMap nodeMap;

  /** The area given by the set methods; the placement of RowBalancer starts at x 0 and does not read it. */
  protected double minX, minY, maxX, maxY;

  /** The room added on the left and on the right of each widened node. */
  private final Map widened = new HashMap();

  /**
   * The finally block restores every widened node even when balanceRows throws, so the caller
   * never gets nodes that still carry label room.
   */
  public void layoutGraph(LayoutGraph graph, NodeList[] rows, DataProvider indexProvider) {
    this.graph = graph;
    try {
      balanceRows(rows, indexProvider);
    } finally {
      for (Iterator it = widened.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry)it.next();
        double[] room = (double[])entry.getValue();
        NodeLayout layout = graph.getLayout((Node)entry.getKey());
        // Example: a node at x 100, width 30, with room {10, 5} was made x 90, width 45; if the
        // placer moved it to x 200, it ends at x 210, width 30.
        layout.setLocation(layout.getX() + room[0], layout.getY());
        layout.setSize(layout.getWidth() - room[0] - room[1], layout.getHeight());
      }
      // Cleared so that a later run starts with no recorded room and cannot shrink a node twice.
      widened.clear();
      this.graph = null;
    }
  }

  /** Places the nodes of the rows; indexProvider gives each node its row index. */
  protected abstract void balanceRows(NodeList[] rows, DataProvider indexProvider);

  /** Widens the nodes of the rows by the room asked for beside them. */
  protected void prepareRows(LayoutGraph graph, NodeList[] rows) {
    DataProvider left = graph.getDataProvider(LEFT_LABEL_KEY);
    DataProvider right = graph.getDataProvider(RIGHT_LABEL_KEY);
    for (int i = 0; i < rows.length; i++) {
      for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        // A missing provider counts as no room on that side.
        double[] room = {left != null ? left.getDouble(node) : 0, right != null ? right.getDouble(node) : 0};
        // Only nodes with room on some side are recorded, so the restore loop touches only them.
        if (room[0] > 0 || room[1] > 0) {
          widened.put(node, room);
          NodeLayout layout = graph.getLayout(node);
          // The box grows leftward by the left room and rightward by the right room, so the node
          // itself stays where it was.
          layout.setLocation(layout.getX() - room[0], layout.getY());
          layout.setSize(layout.getWidth() + room[0] + room[1], layout.getHeight());
        }
      }
    }
  }

  /** The smallest gap between neighbours in a row. */
  protected double nodeDistance() {
    return nodeSpacing;
  }

  public void setNodeMap(NodeMap dummyToEdge) {
    nodeMap = dummyToEdge;
  }

  public void setMinX(double minX) {
    this.minX = minX;
  }

  public void setMinY(double minY) {
    this.minY = minY;
  }

  public void setMaxX(double maxX) {
    this.maxX = maxX;
  }

  public void setMaxY(double maxY) {
    this.maxY = maxY;
  }

  public void setNodeSpacing(double nodeSpacing) {
    this.nodeSpacing = nodeSpacing;
  }
}
