/*
 * Tests RowBalancer on two rows given as NodeLists together with a row index map. Nodes keep their
 * order within a row, stay at least 20 apart and keep their y. A lone parent lines up over the
 * median of its children.
 */
package layout.balance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.GraphBase;

public class RowBalancerTest {
  private final GraphBase graph = new GraphBase();
  private final NodeMap rowOf = graph.createNodeMap();

  /**
   * Every node starts at x 500, so any x found after the layout was set by the balancer. The row
   * index goes into rowOf.
   */
  private Node node(int row, double y) {
    Node v = graph.createNode();
    graph.setLocation(v, 500, y);
    rowOf.setInt(v, row);
    return v;
  }

  @Test
  public void rowOrderIsKeptWhereTheMediansPullAcross() {
    Node p = node(0, 0);
    Node q = node(0, 0);
    Node u = node(1, 70);
    Node v = node(1, 70);
    Node w = node(1, 70);
    // The edges cross: p links to v, while q links to u and w. The pull of the medians alone would
    // change the order.
    graph.createEdge(p, v);
    graph.createEdge(q, u);
    graph.createEdge(q, w);
    new RowBalancer().layoutGraph(graph, new NodeList[]{new NodeList(new Node[]{p, q}), new NodeList(new Node[]{u, v, w})}, rowOf);

    // each node 20 right of its left neighbour at least, whatever its neighbours' medians
    assertEquals(0, graph.getX(p), 1e-9);
    // 50 is a node width of 30 plus the least gap of 20. Row 1 steps by the same 50.
    assertEquals(50, graph.getX(q), 1e-9);
    assertEquals(0, graph.getX(u), 1e-9);
    assertEquals(50, graph.getX(v), 1e-9);
    assertEquals(100, graph.getX(w), 1e-9);
    assertEquals(70, graph.getY(w), 1e-9);
  }

  @Test
  public void aLonelyParentMovesOverTheMedianOfItsChildren() {
    Node p = node(0, 0);
    Node u = node(1, 70);
    Node v = node(1, 70);
    Node w = node(1, 70);
    graph.createEdge(p, u);
    graph.createEdge(p, v);
    graph.createEdge(p, w);
    new RowBalancer().layoutGraph(graph, new NodeList[]{new NodeList(p), new NodeList(new Node[]{u, v, w})}, rowOf);

    // p sits at v's x, the middle of its three children, and the children stand 50 apart.
    assertEquals(graph.getX(v), graph.getX(p), 1e-9);
    assertEquals(100, graph.getX(w), 1e-9);
  }
}
