/*
 * Checks how each Alignment mode merges a two-item lane into a three-item lane. Every node's x is
 * set to the code of a letter, and the letters are read back per target item.
 */
package dalrarel.A.G.H.tree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCell;
import dalrarel.layout.mapping.GraphBase;

public class AlignmentTest {
  private final GraphBase graph = new GraphBase();

  /**
   * Each space-separated name becomes a one-node item appended at the end. The node's x is the
   * code of the name's first character, which align turns back into that letter.
   */
  private Lane lane(String names) {
    Lane lane = new Lane();
    for (String name : names.split(" ")) {
      LaneItem item = new LaneItem();
      Node v = graph.createNode();
      graph.setLocation(v, name.charAt(0), 0);
      item.addNode(v);
      lane.insert(item, lane.size());
    }
    return lane;
  }

  /** Merges the lane "x y" into "p q r" and spells out the result. */
  private String align(byte mode) {
    Lane target = lane("p q r");
    new Alignment(mode).alignPair(graph, new Sequence(), lane("x y"), target);
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < target.size(); i++) {
      result.append('[');
      // Walks each item's chain of cells, so an item holding several nodes prints them in chain
      // order, as in [px].
      for (NodeCell cell = target.get(i).chain().firstCell(); cell != null; cell = cell.next()) {
        result.append((char) graph.getX(cell.node()));
      }
      result.append(']');
    }
    return result.toString();
  }

  @Test
  public void theModesLineUpTheFirstTheLastOrTheMiddleItems() {
    assertEquals("[px][qy][r]", align(Alignment.START));
    assertEquals("[xp][yq][r]", align(Alignment.CENTER));
    assertEquals("[p][qx][ry]", align(Alignment.END));
    assertEquals("[p][xq][yr]", align(Alignment.FILL));
    assertEquals("[x][y][p][q][r]", align(Alignment.ONE));
    assertEquals("[p][q][r][x][y]", align(Alignment.NONE));
    assertEquals("[px][qy][r]", align(Alignment.OUTER_START));
  }
}
