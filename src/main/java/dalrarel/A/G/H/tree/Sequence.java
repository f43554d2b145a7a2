/*
 * Keeps two independent tables: a HashMap from node to item, where setItem replaces any earlier
 * item, and a list of lanes indexed in the order they were added.
 */
package dalrarel.A.G.H.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lanes of a layered layout and the item of each node.
 */
public class Sequence {
  private final Map items = new HashMap();
  private final List lanes = new ArrayList();

  /** The node's item, or null. */
  public NodeItem itemOf(dalrarel.graph.base.Node node) {
    return (NodeItem)items.get(node);
  }

  public void setItem(dalrarel.graph.base.Node node, NodeItem item) {
    items.put(node, item);
  }

  public Lane laneAt(int index) {
    return (Lane)lanes.get(index);
  }

  /** Adds the lane unless it is there already; returns its index. */
  public int add(Lane lane) {
    // contains and indexOf use equals, so add(a), add(b), add(a) returns 0, 1, 0.
    if (!lanes.contains(lane)) {
      lanes.add(lane);
    }
    return lanes.indexOf(lane);
  }
}
