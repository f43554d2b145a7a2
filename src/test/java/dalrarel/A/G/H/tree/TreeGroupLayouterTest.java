/*
 * Checks that TreeGroupLayouter turns each root into a band. Roots are placed side by side in
 * their x order, each one widened over its children plus insets. All bands get one height, and the
 * edges into roots are restored afterwards.
 */
package dalrarel.A.G.H.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.GraphBase;
import layout.balance.TreeCoreLayouter;

public class TreeGroupLayouterTest {
  private final GraphBase graph = new GraphBase();
  private final NodeMap ids = graph.createNodeMap();
  private final NodeMap parents = graph.createNodeMap();
  private final NodeMap roots = graph.createNodeMap();

  /**
   * A null parent marks the node as a root in both the parent map and the boolean root map.
   */
  private Node node(String id, String parent, double x) {
    Node v = graph.createNode();
    graph.setLocation(v, x, 0);
    ids.set(v, id);
    parents.set(v, parent);
    roots.setBool(v, parent == null);
    return v;
  }

  /** The stage on the layered core, roots 10 apart, with the ids, parent ids and roots given. */
  private TreeGroupLayouter layouter() {
    // Registers the three maps again on each call and sets the gap between neighbouring bands to
    // 10.
    graph.addDataProvider(LayoutDataKeys.ID_KEY, ids);
    graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
    graph.addDataProvider(LayoutDataKeys.ROOT_KEY, roots);
    TreeGroupLayouter layouter = new TreeGroupLayouter();
    layouter.setCoreLayouter(new TreeCoreLayouter());
    layouter.setSpacing(10);
    return layouter;
  }

  @Test
  public void rootGroupsBecomeBandsAroundTheirNodes() {
    // the roots' x order decides the band order: r2 stands left of r1
    Node r1 = node("r1", null, 200);
    Node r2 = node("r2", null, 0);
    Node a = node("a", "r1", 0);
    Node b = node("b", "r1", 0);
    Node c = node("c", "r2", 0);
    Node d = node("d", "r2", 0);
    graph.createEdge(a, b);
    graph.createEdge(c, d);
    graph.createEdge(c, b);
    // This edge from d into root r1 crosses bands. It is kept to check that the stage hands it
    // back.
    Edge toRoot = graph.createEdge(d, r1);
    NodeMap insets = graph.createNodeMap();
    // The asserts below read these as top 5, left 7, bottom 8 and right 9. c and d start 7 inside
    // r2's left edge and end 9 before its right edge.
    insets.set(r2, new DoubleInsets(5, 7, 8, 9));
    graph.addDataProvider(LayoutDataKeys.INSETS_KEY, insets);
    layouter().doLayout(graph);

    // each root spans its own nodes, with its insets, and the whole height; r2 comes first
    assertEquals(graph.getX(r2) + 7, Math.min(graph.getX(c), graph.getX(d)), 1e-9);
    assertEquals(graph.getX(r2) + graph.getWidth(r2) - 9, Math.max(graph.getX(c) + 30, graph.getX(d) + 30), 1e-9);
    // The band gap of 10 lies between r2's right edge and r1's left edge.
    assertEquals(graph.getX(r2) + graph.getWidth(r2) + 10, graph.getX(r1), 1e-9);
    assertEquals(Math.min(graph.getX(a), graph.getX(b)), graph.getX(r1), 1e-9);
    assertEquals(Math.max(graph.getX(a), graph.getX(b)) + 30, graph.getX(r1) + graph.getWidth(r1), 1e-9);
    // the tallest of the content's insets around it: top 5 above row 0, bottom 8 below the last row
    assertEquals(graph.getY(c) - 5, graph.getY(r1), 1e-9);
    assertEquals(graph.getY(r2), graph.getY(r1), 1e-9);
    // Only r2 has insets, yet r1 also ends 8 below b and has r2's height, so one vertical extent
    // serves every band.
    assertEquals(graph.getY(b) + 30 + 8, graph.getY(r1) + graph.getHeight(r1), 1e-9);
    assertEquals(graph.getHeight(r1), graph.getHeight(r2), 1e-9);
    // the edge hidden with its root comes back straight between the centers
    assertEquals(0, graph.getLayout(toRoot).pointCount());
    assertEquals(graph.getCenter(r1), graph.getTargetPointAbs(toRoot));
    assertTrue(graph.contains(toRoot));
  }

  @Test
  public void aRootIsAtLeastItsMinimumWidthInBothModes() {
    // A root with no children still takes part in the band order, and reversed it must not reach
    // into r: its right edge at x + 30 stays left of r.
    Node empty = node("e", null, 0);
    Node r = node("r", null, 100);
    graph.createEdge(node("a", "r", 0), node("b", "r", 0));
    NodeMap sizes = graph.createNodeMap();
    sizes.set(r, new Dimension2D(170, 20));
    graph.addDataProvider(LayoutDataKeys.SIZE_KEY, sizes);
    TreeGroupLayouter layouter = layouter();
    layouter.doLayout(graph);
    assertTrue(graph.getWidth(r) >= 170 - 1e-9);
    // reversed, the empty root before r widens r's band
    graph.setLocation(empty, 0, 0);
    graph.setLocation(r, 100, 0);
    layouter.setReversed(true);
    layouter.doLayout(graph);
    assertTrue(graph.getWidth(r) >= 170 - 1e-9);
    assertTrue(graph.getX(empty) + 30 <= graph.getX(r));
  }
}
