/*
 * An ordered list of layers plus a config fixed at construction. Since insert shifts later layers
 * up, an index read before an insert may name a different layer after it.
 */
package dalrarel.A.G.H.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A layering: its items are the layers, from the first to the last. It may carry a config that
 * the spacing of its nodes reads.
 */
public class Lane {
  private final List items = new ArrayList();
  private final RankConfig config;

  public Lane() {
    // No config: getConfig then returns null.
    this(null);
  }

  public Lane(RankConfig config) {
    this.config = config;
  }

  public int size() {
    return items.size();
  }

  public LaneItem get(int index) {
    return (LaneItem)items.get(index);
  }

  /** Inserts the item at the index; the items from there on move one up. */
  public void insert(LaneItem item, int index) {
    items.add(index, item);
  }

  /** The config, or null. */
  public RankConfig getConfig() {
    return config;
  }
}
