/*
 * Tests EdgeReverser on two components. The first runs s to a, a to b and back, b to c, and a to
 * c; the second is the 2-cycle between x and y. reverseCycleEdges writes a rank for every node
 * into a NodeMap and puts the edges it reversed into a list. layoutWithReversal fills a Lane and a
 * Sequence by rank and leaves every edge pointing as it did before.
 */
package layout.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

import dalrarel.A.G.H.tree.Lane;
import dalrarel.A.G.H.tree.Sequence;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.GraphBase;

public class EdgeReverserTest {
  private final GraphBase graph = new GraphBase();
  private final Node s = graph.createNode();
  private final Node a = graph.createNode();
  private final Node b = graph.createNode();
  private final Node c = graph.createNode();
  private final Node x = graph.createNode();
  private final Node y = graph.createNode();
  private final Edge ab = graph.createEdge(a, b);
  private final Edge ba = graph.createEdge(b, a);
  private final Edge bc = graph.createEdge(b, c);
  private final Edge yx = graph.createEdge(y, x);

  {
    graph.createEdge(s, a);
    graph.createEdge(a, c);
    graph.createEdge(x, y);
  }

  @Test
  public void edgesPointingToALowerRankAreReversed() {
    NodeMap rank = graph.createNodeMap();
    EdgeList reversed = new EdgeList();
    reversed.add(ab);
    // Ranks run from 0 to 2, and the result is 3. ab, put in the list beforehand, is gone
    // afterwards: the list holds only the edges reversed now.
    assertEquals(3, new EdgeReverser().reverseCycleEdges(graph, rank, reversed));

    // s has no in-edge; x's component has none such, so it starts at its first node
    int[] expected = {0, 1, 2, 2, 0, 1};
    Node[] nodes = {s, a, b, c, x, y};
    for (int i = 0; i < nodes.length; i++) {
      assertEquals(expected[i], rank.getInt(nodes[i]));
    }
    // b -> c stays within its rank
    assertEquals(List.of(ba, yx), reversed);
    // ba now leaves a, so it was turned around in the graph itself, while bc still leaves b.
    assertSame(a, ba.source());
    assertSame(b, bc.source());
  }

  @Test
  public void aReversalLayoutFillsTheLaneRankByRankAndTurnsTheEdgesBack() {
    Lane lane = new Lane();
    Sequence sequence = new Sequence();
    new EdgeReverser().layoutWithReversal(graph, lane, sequence);

    // There is one lane entry per rank, 3 in all. Row 0 runs from s to x because both components
    // put their first node in rank 0.
    assertEquals(3, lane.size());
    assertSame(s, lane.get(0).chain().firstCell().node());
    assertSame(x, lane.get(0).chain().lastCell().node());
    assertSame(c, lane.get(2).chain().lastCell().node());
    assertEquals(0, sequence.itemOf(c).getLaneIndex());
    assertSame(lane, sequence.laneAt(0));
    // Once the layout is done, ba points from b to a again.
    assertSame(b, ba.source());
  }
}
