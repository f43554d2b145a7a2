/*
 * Tests TreeCoreLayouter.doLayout end to end on small GraphBase graphs whose nodes are 30 high.
 * Ranks become rows, and cycle edges are reversed for ranking, then restored with bends in the
 * rows they cross. Strong port constraints place edge ends, and a replaceable node placer gets the
 * rows and a map from dummy nodes to edges. Ranking can start from assigned centers or marked
 * nodes, and NodeDescriptor bands are placed side by side.
 */
package layout.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import dalrarel.A.G.H.tree.NodeDescriptor;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.NodeLabelLayout;
import dalrarel.layout.mapping.PortConstraint;

public class TreeCoreLayouterTest {
  private final GraphBase graph = new GraphBase();

  /**
   * Every node is 30 high, so one row step of 70 is 30 of height plus a 40 gap.
   */
  private Node node(double width) {
    Node v = graph.createNode();
    graph.setSize(v, width, 30);
    return v;
  }

  @Test
  public void rowsByRankWithTheCycleEdgeTurnedBackAndBentThroughTheRows() {
    Node a = node(40);
    Node b = node(30);
    Node c = node(50);
    Node d = node(30);
    Node e = node(30);
    graph.createEdge(a, b);
    graph.createEdge(b, c);
    graph.createEdge(c, d);
    // d back to a closes the cycle a, b, c, d. This is the edge the layouter must reverse and then
    // restore.
    Edge back = graph.createEdge(d, a);
    graph.createEdge(a, e);
    // b's label reaches 12 beyond its right side
    NodeLabelLayout label = new NodeLabelLayout();
    label.setOrientedBox(new OrientedBox(20, 0, 22, 10));
    graph.getLabelFactory().addNodeLabelLayout(b, label);
    new TreeCoreLayouter().doLayout(graph);

    // rows 40 apart: a; b and e; c; d
    assertEquals(0, graph.getY(a), 1e-9);
    assertEquals(70, graph.getY(b), 1e-9);
    assertEquals(70, graph.getY(e), 1e-9);
    assertEquals(140, graph.getY(c), 1e-9);
    assertEquals(210, graph.getY(d), 1e-9);
    // b's label keeps its room from e, its right neighbour
    assertTrue(graph.getX(e) >= graph.getX(b) + 30 + 20 + 12 - 1e-9);
    // the back edge keeps its direction and bends in rows 2 and 1, in that order, beside the nodes
    assertSame(d, back.source());
    // With no port constraints, the back edge's ends meet the centers of d and a.
    assertEquals(graph.getCenter(d), graph.getSourcePointAbs(back));
    assertEquals(graph.getCenter(a), graph.getTargetPointAbs(back));
    // There is one bend per row the edge passes, and each bend lies at the center y of that row's
    // nodes.
    assertEquals(2, graph.getLayout(back).pointCount());
    PointD row2 = graph.getLayout(back).getPoint(0);
    PointD row1 = graph.getLayout(back).getPoint(1);
    assertEquals(graph.getCenterY(c), row2.y, 1e-9);
    assertEquals(graph.getCenterY(b), row1.y, 1e-9);
    // The bends stand at least 20 right of the rightmost node in their row: c in row 2 and e in
    // row 1.
    assertTrue(row2.x >= graph.getX(c) + 50 + 20 - 1e-9);
    assertTrue(row1.x >= graph.getX(e) + 30 + 20 - 1e-9);
    // The dummy nodes are gone again, and the first edge in the array keeps no bends.
    assertEquals(5, graph.nodeCount());
    assertEquals(0, graph.getLayout(graph.getEdgeArray()[0]).pointCount());
  }

  @Test
  public void everyEdgePointsDownAndAStrongPortEndMeetsTheMiddleOfItsSide() {
    Node a = node(40);
    Node b = node(30);
    Node c = node(30);
    Node d = node(30);
    Node e = node(30);
    Edge ab = graph.createEdge(a, b);
    graph.createEdge(a, d);
    Edge ac = graph.createEdge(a, c);
    graph.createEdge(b, c);
    graph.createEdge(e, c);
    EdgeMap sources = graph.createEdgeMap();
    EdgeMap targets = graph.createEdgeMap();
    // ab gets strong constraints, south at the source and east at the target. ac gets only a weak
    // west constraint at its source.
    sources.set(ab, PortConstraint.create(PortConstraint.SOUTH, true));
    targets.set(ab, PortConstraint.create(PortConstraint.EAST, true));
    sources.set(ac, PortConstraint.create(PortConstraint.WEST, false));
    graph.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY, sources);
    graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, targets);
    new TreeCoreLayouter().doLayout(graph);

    // b -> c goes down a row; e, without predecessors, stands just above c
    assertEquals(0, graph.getY(a), 1e-9);
    assertEquals(70, graph.getY(b), 1e-9);
    assertEquals(70, graph.getY(d), 1e-9);
    assertEquals(140, graph.getY(c), 1e-9);
    assertEquals(70, graph.getY(e), 1e-9);
    // the strong ends on their sides' middles, the weak one at the center
    assertEquals(new PointD(graph.getCenterX(a), 30), graph.getSourcePointAbs(ab));
    assertEquals(new PointD(graph.getX(b) + 30, graph.getCenterY(b)), graph.getTargetPointAbs(ab));
    // The weak constraint is not applied, so the end stays at a's center.
    assertEquals(graph.getCenter(a), graph.getSourcePointAbs(ac));
  }

  @Test
  public void thePlacerGetsOneDummyPerRowMappedToItsEdge() {
    Node a = node(30);
    Node b = node(30);
    Node c = node(30);
    graph.createEdge(a, b);
    graph.createEdge(b, c);
    Edge back = graph.createEdge(c, a);
    TreeCoreLayouter layouter = new TreeCoreLayouter();
    // The default placer is kept so that the wrapper below can check its input and then hand it
    // on.
    final Layouter placer = layouter.getNodePlacer();
    final List seen = new ArrayList();
    layouter.setNodePlacer(new Layouter() {
      // Set through setNodeMap before layoutGraph runs. layoutGraph reads it without a null check,
      // so that call order is required.
      NodeMap dummies;

      public void layoutGraph(dalrarel.layout.mapping.LayoutGraph g, NodeList[] rows, DataProvider index) {
        for (int r = 0; r < rows.length; r++) {
          for (Object v : rows[r]) {
            // The index provider gives each node the number of the row it was handed in.
            assertEquals(r, index.getInt(v));
            if (dummies.get(v) != null) {
              seen.add(r);
              seen.add(dummies.get(v));
            }
          }
        }
        placer.layoutGraph(g, rows, index);
      }

      public void setNodeMap(NodeMap dummyToEdge) {
        dummies = dummyToEdge;
        placer.setNodeMap(dummyToEdge);
      }

      public void setMinX(double minX) {
      }

      public void setMinY(double minY) {
      }

      public void setMaxX(double maxX) {
      }

      public void setMaxY(double maxY) {
      }
    });
    layouter.doLayout(graph);

    // Reversing c to a gives an edge from row 0 to row 2. It gets one dummy, in row 1, and the map
    // links that dummy to back.
    assertEquals(List.of(1, back), seen);
    assertEquals(3, graph.nodeCount());
  }

  @Test
  public void ranksStartAtTheMarkedNodesOrAtTheAssignedCenters() {
    Node a = node(30);
    Node b = node(30);
    Node c = node(30);
    graph.createEdge(a, b);
    Edge bc = graph.createEdge(b, c);
    NodeMap ids = graph.createNodeMap();
    ids.set(a, "a");
    ids.set(b, "b");
    ids.set(c, "c");
    // These string ids are what addCenter("c") refers to below.
    graph.addDataProvider(dalrarel.layout.mapping.Layouter.NODE_ID_DPKEY, ids);
    TreeCoreLayouter layouter = new TreeCoreLayouter();
    layouter.doLayout(graph);
    // The chain a, b, c puts c in row 2 at y 140 by default.
    assertEquals(140, graph.getY(c), 1e-9);

    // c a center by assignment: c and a, which c does not reach, start in row 0
    layouter.createCenterAssignment(graph).addCenter("c");
    layouter.doLayout(graph);
    assertEquals(0, graph.getY(c), 1e-9);
    assertEquals(0, graph.getY(a), 1e-9);
    assertEquals(70, graph.getY(b), 1e-9);
    // bc still points to c even though c now ranks above b.
    assertSame(c, bc.target());

    // strategy 4 reads the marks under CHILD_KEY instead: a unmarked graph ranks as usual
    NodeMap marks = graph.createNodeMap();
    graph.addDataProvider(EdgeReverser.CHILD_KEY, marks);
    layouter.setLayeringStrategy((byte) 4);
    layouter.doLayout(graph);
    assertEquals(140, graph.getY(c), 1e-9);
    // Once b is marked, it starts in row 0 and c follows in row 1.
    marks.setBool(b, true);
    layouter.doLayout(graph);
    assertEquals(0, graph.getY(b), 1e-9);
    assertEquals(70, graph.getY(c), 1e-9);
    assertSame(marks, graph.getDataProvider(EdgeReverser.CHILD_KEY));
  }

  @Test
  public void bandsStandSideBySideInTheOrderOfTheirDescriptors() {
    Node a = node(30);
    Node b = node(40);
    Node c = node(30);
    graph.createEdge(a, b);
    // Descriptors carry an Integer key. first adds an offset of 5 and asks for a width of at least
    // 100.
    NodeDescriptor first = new NodeDescriptor(Integer.valueOf(1));
    first.setOffsetA(5);
    first.setWidthHint(100);
    NodeDescriptor second = new NodeDescriptor(Integer.valueOf(2));
    // unused is never mapped to a node, and after the layout its level is -1.
    NodeDescriptor unused = new NodeDescriptor(Integer.valueOf(0));
    NodeMap bands = graph.createNodeMap();
    bands.set(a, second);
    bands.set(b, first);
    graph.addDataProvider(TreeCoreLayouter.ORDER_KEY, bands);
    new TreeCoreLayouter().doLayout(graph);

    // c without a descriptor comes first, then first (at least 100 wide after its offset), then second
    assertEquals(0, graph.getX(c), 1e-9);
    assertEquals(0, first.getLevel());
    // first starts after c's 30. b stands at 30 + 5 = 35, and the extent is 5 + 100 = 105.
    assertEquals(30, first.getBase(), 1e-9);
    assertEquals(105, first.getExtent(), 1e-9);
    assertEquals(35, graph.getX(b), 1e-9);
    assertEquals(1, second.getLevel());
    // second starts at 30 + 105 = 135, and its extent of 30 is a's width.
    assertEquals(135, second.getBase(), 1e-9);
    assertEquals(30, second.getExtent(), 1e-9);
    assertEquals(135, graph.getX(a), 1e-9);
    assertEquals(-1, unused.getLevel());
  }
}
