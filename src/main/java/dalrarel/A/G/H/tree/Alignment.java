package dalrarel.A.G.H.tree;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCell;
import dalrarel.graph.base.NodeChain;
import dalrarel.layout.mapping.LayoutGraph;

/** 
 * Defines how the items of one lane are merged into a neighboring lane.
 */
public class Alignment implements LayoutStrategy {
  /** 
   * Places the items of the first lane after the last item of the second lane.
   */
  public static final byte NONE = 0;

  /** 
   * Places the items of the first lane before the first item of the second
   * lane.
   */
  public static final byte ONE = 1;

  /** 
   * Aligns the first items of both lanes; nodes are appended to the target
   * items.
   */
  public static final byte START = 18;

  /** 
   * Aligns the last items of both lanes; nodes are appended to the target
   * items.
   */
  public static final byte END = 34;

  /** 
   * Aligns the centers of both lanes; nodes are appended to the target items.
   */
  public static final byte OUTER_START = 66;

  /** 
   * Aligns the first items of both lanes; nodes are prepended to the target
   * items.
   */
  public static final byte CENTER = 19;

  /** 
   * Aligns the last items of both lanes; nodes are prepended to the target
   * items.
   */
  public static final byte FILL = 35;

  /** 
   * Aligns the centers of both lanes; nodes are prepended to the target items.
   */
  public static final byte OUTER_CENTER = 67;

  private byte mode;

  /** 
   * Creates a new instance of <code>Alignment</code> with {@link #START}.
   */
  public Alignment() {
    this(START);
  }

  /** 
   * Creates a new instance of <code>Alignment</code>.
   */
  public Alignment(byte value) {
    mode = value;
  }

  /** 
   * Returns the current mode of this instance.
   */
  public byte getMode() {
    return mode;
  }

  /** 
   * Sets a new mode for this instance.
   */
  public void setMode(byte value) {
    mode = value;
  }

  /** 
   * Merges the items of <code>lane1</code> into <code>lane2</code> according
   * to the current mode.
   */
  public void alignPair(LayoutGraph graph, Sequence seq, Lane lane1, Lane lane2) {
    // END and FILL line up the last items, OUTER_START and OUTER_CENTER the middles, ONE puts
    // lane1 in front of lane2, NONE and unknown modes after it. The other arguments choose
    // appending or prepending.
    switch (getMode()) {
      case START:
        placeItems(lane1, lane2, 0, true);
        break;

      case CENTER:
        placeItems(lane1, lane2, 0, false);
        break;

      case END:
        placeItems(lane1, lane2, lane2.size() - lane1.size(), true);
        break;

      case OUTER_START:
        // Integer division: lane2 size 5 and lane1 size 2 give displacement 1; if lane1 is larger,
        // a negative value inserts items in front.
        placeItems(lane1, lane2, (lane2.size() - lane1.size()) / 2, true);
        break;

      case OUTER_CENTER:
        placeItems(lane1, lane2, (lane2.size() - lane1.size()) / 2, false);
        break;

      case FILL:
        placeItems(lane1, lane2, lane2.size() - lane1.size(), false);
        break;

      case ONE:
        placeItems(lane1, lane2, -lane1.size(), true);
        break;

      case NONE:
      default:
        placeItems(lane1, lane2, lane2.size(), true);
    }
  }

  private void placeItems(Lane lane1, Lane lane2, int displacement,
                          boolean atCols) {
    // Each copy inserted at the front shifts lane2 right, so afterwards displacement is 0 and lane1
    // item i maps to lane2 index i.
    for (int k = 0; displacement < 0; ++k, ++displacement) {
      lane2.insert(lane1.get(k).copy(), k);
    }

    for (int i = 0; i < lane1.size(); ++i) {
      LaneItem srcItem = lane1.get(i);
      int ath = i + displacement;

      // Grows lane2 with copies of the source item until the target index exists.
      while (lane2.size() <= ath) {
        lane2.insert(srcItem.copy(), lane2.size());
      }

      LaneItem tgtItem = lane2.get(ath);

      if (atCols) {
        for (NodeCell nc = srcItem.chain().firstCell(); nc != null;
             nc = nc.next()) {
          tgtItem.addNode((Node) nc.node());
        }
      } else {
        NodeChain tgtChain = tgtItem.chain();

        // Going backwards and moving each added node to the front keeps source order ahead of
        // existing nodes: [a,b] into [x] gives [a,b,x]. This relies on addNode linking the node as
        // the last cell.
        for (NodeCell nc = srcItem.chain().lastCell(); nc != null;
             nc = nc.previous()) {
          tgtItem.addNode((Node) nc.node());
          // move the node just added to the front of the target chain
          NodeCell added = tgtChain.lastCell();
          tgtChain.unlink(added);
          tgtChain.linkFirst(added);
        }
      }
    }
  }
}
