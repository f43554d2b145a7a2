/*
 * Tests that LabelAwareLayouter, wrapping a RowBalancer, widens the gaps in a row so node labels
 * that reach past their nodes fit. A value given for a node under LEFT_LABEL_KEY or
 * RIGHT_LABEL_KEY takes over when it is the larger one. The providers registered under those keys
 * are still in place after the layout.
 */
package layout.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.NodeLabelLayout;

public class LabelAwareLayouterTest {
  private final GraphBase graph = new GraphBase();

  /**
   * Label boxes are in absolute coordinates and 10 high. Nodes here are 30 wide, so a at x 0 with
   * a label from 20 to 42 reaches 12 past its right side.
   */
  private void label(Node owner, double x, double width) {
    NodeLabelLayout label = new NodeLabelLayout();
    label.setOrientedBox(new OrientedBox(x, 0, width, 10));
    graph.getLabelFactory().addNodeLabelLayout(owner, label);
  }

  @Test
  public void labelOverhangWidensTheGapUnlessTheProviderAsksForMore() {
    Node a = graph.createNode();
    Node b = graph.createNode();
    Node c = graph.createNode();
    graph.setLocation(b, 100, 0);
    // a's label reaches 12 beyond its right side, b's 5 beyond its left and 8 beyond its right
    label(a, 20, 22);
    // b at x 100 spans 100 to 130, and its label spans 95 to 138: 5 past the left side and 8 past
    // the right.
    label(b, 95, 43);
    label(c, 5, 20);
    NodeMap left = graph.createNodeMap();
    NodeMap right = graph.createNodeMap();
    // b's right provider asks for 15, more than its 8 of overhang, so the layout uses 15.
    right.setDouble(b, 15);
    graph.addDataProvider(Layouter.LEFT_LABEL_KEY, left);
    graph.addDataProvider(Layouter.RIGHT_LABEL_KEY, right);
    NodeMap rowOf = graph.createNodeMap();
    new LabelAwareLayouter(new RowBalancer()).layoutGraph(graph, new NodeList[]{new NodeList(new Node[]{a, b, c})}, rowOf);

    // gaps of 20 + 12 + 5 and of 20 + 15 (more than b's label asks for) + 0 (c's label is inside)
    assertEquals(0, graph.getX(a), 1e-9);
    // 67 is a's 30 of width plus a gap of 20 + 12 + 5 = 37. For c, 67 + 30 + 35 gives 132.
    assertEquals(67, graph.getX(b), 1e-9);
    assertEquals(132, graph.getX(c), 1e-9);
    assertEquals(30, graph.getWidth(b), 1e-9);
    assertSame(left, graph.getDataProvider(Layouter.LEFT_LABEL_KEY));
    assertSame(right, graph.getDataProvider(Layouter.RIGHT_LABEL_KEY));
  }
}
