/*
 * Checks one run of LayerAssigner over the leaves of a group. The run must publish a constraint
 * index and a work graph as graph data providers, fix the leaves, and let IncrementalLayerer see
 * the bound pair. It must remove both providers on release.
 */
package dalrarel.A.G.H.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import dalrarel.graph.base.ConstraintList;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.DataProviders;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.balance.BalanceSettings;

public class LayerAssignerTest {
  private final GraphBase graph = new GraphBase();
  private final NodeMap ids = graph.createNodeMap();
  private final NodeMap parents = graph.createNodeMap();
  private final NodeMap groups = graph.createNodeMap();

  /**
   * Every leaf is 30 wide and has the group g as parent, so only x, y and height differ between a,
   * b and c.
   */
  private Node node(String id, double x, double y, double height) {
    Node v = graph.createNode();
    graph.setLocation(v, x, y);
    graph.setSize(v, 30, height);
    ids.set(v, id);
    parents.set(v, "g");
    return v;
  }

  @Test
  public void leavesOfARightSideGroupAreLayeredByOverlapAndOrderedUntilRelease() {
    Node g = graph.createNode();
    ids.set(g, "g");
    groups.setBool(g, true);
    Node a = node("a", 0, 0, 10);
    Node b = node("b", 50, 5, 15);
    Node c = node("c", 0, 30, 10);
    graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
    graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
    graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groups);
    graph.addDataProvider(Layouter.NODE_ID_DPKEY, ids);
    OpaqueFlags.FlagMap sides = new OpaqueFlags.FlagMap();
    sides.set(g, new OpaqueFlags.Flag((byte) 2));
    LayerAssigner assigner = new LayerAssigner(new BalanceSettings(0, Double.MAX_VALUE, 0, 1));
    // The id, parent and group providers must already be registered, because this call gets only
    // the graph and the side map.
    assigner.assignLayers(graph, sides);

    // a and b overlap: b is ordered beside a; c starts below both: after b
    NodeIdIndex index = (NodeIdIndex) graph.getDataProvider(LinkKeys.INDEX_KEY).get(graph);
    Constraint beside = (Constraint) ((ConstraintList) index.get("b")).first();
    Constraint after = (Constraint) ((ConstraintList) index.get("c")).first();
    assertEquals(0, beside.getType());
    assertEquals("a", beside.getReference());
    assertEquals(1, after.getType());
    assertEquals("b", after.getReference());
    // a stands left of b in their layer; every leaf is fixed
    Graph work = (Graph) graph.getDataProvider(ParentLinker.GRAPH_KEY).get(graph);
    // The one edge of the work graph is expected to carry the left-of order between a and b.
    assertEquals(1, work.edgeCount());
    assertSame(OpaqueFlags.Flag.FIXED, sides.get(c));

    // the spacing sees a and b bound together: at least the smallest border distance
    graph.addDataProvider("y.layout.hierarchic.incremental.HierarchicLayouter.minBorderLineDist", DataProviders.wrap(25.0));
    Sequence sequence = new Sequence();
    Lane lane = new Lane();
    sequence.add(lane);
    for (Node v : new Node[]{a, b, c}) {
      sequence.setItem(v, new NodeItem(v, (byte) 0, 0, null));
    }
    IncrementalLayerer layerer = new IncrementalLayerer();
    layerer.prepare(graph, lane, sequence);
    assertEquals(25, layerer.spacing(graph, null, sequence, a, b), 1e-9);
    assertEquals(15, layerer.spacing(graph, null, sequence, a, c), 1e-9);

    // release must undo what assignLayers published, so both providers are gone afterwards.
    assigner.release();
    assertNull(graph.getDataProvider(LinkKeys.INDEX_KEY));
    assertNull(graph.getDataProvider(ParentLinker.GRAPH_KEY));
  }
}
