/*
 * Checks the spacing that IncrementalLayerer gives between neighbours in one layer. Each test
 * builds nodes with NodeItems in a Sequence, calls prepare before any spacing query, and in one
 * case calls finish after them.
 */
package dalrarel.A.G.H.tree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.GraphBase;

public class IncrementalLayererTest {
  private final GraphBase graph = new GraphBase();
  private final Sequence sequence = new Sequence();
  private final Lane lane = new Lane();
  private final LaneItem layer = new LaneItem();
  private final IncrementalLayerer layerer = new IncrementalLayerer();

  /**
   * Places the node at x, adds it to the shared layer and records its item. A null owner makes the
   * node its own owner, as for the plain nodes a and b.
   */
  private Node node(double x, Node owner, int kind, int laneIndex, NodeDescriptor descriptor) {
    Node v = graph.createNode();
    graph.setLocation(v, x, 0);
    layer.addNode(v);
    sequence.setItem(v, new NodeItem(owner != null ? owner : v, (byte) kind, laneIndex, descriptor));
    return v;
  }

  @Test
  public void neighboursGetTheNodeOrEdgeDistanceAndPortsTheirLanesSpacing() {
    sequence.add(lane);
    // lane 1 asks for 10 at its port sides
    sequence.add(new Lane(new RankConfig(new SideFlags(0, 0, 1), 10)));
    Node a = node(100, null, 0, 0, null);
    Node b = node(200, null, 0, 0, null);
    Node port = node(50, a, 8, 1, null);
    Node bend = node(300, null, 15, 0, null);
    // Every spacing query below runs after prepare on the same lane and sequence.
    layerer.prepare(graph, lane, sequence);
    assertEquals(15, layerer.spacing(graph, layer, sequence, a, b), 1e-9);
    // b beside the kind-15 node gets 20, the same value that the null-left query below gives
    // beside that node.
    assertEquals(20, layerer.spacing(graph, layer, sequence, b, bend), 1e-9);
    // nothing at a layer's end, but the edge distance beside a node of kind 15
    assertEquals(0, layerer.spacing(graph, layer, sequence, null, a), 1e-9);
    assertEquals(20, layerer.spacing(graph, layer, sequence, null, bend), 1e-9);
    // a port node left of its node: the edge distance plus twice 10 / sqrt(2)
    assertEquals(20 + 20 / Math.sqrt(2), layerer.spacing(graph, layer, sequence, port, b), 1e-9);
    // two items of one node: half the minimum distance, below the edge distance, replaces it
    assertEquals(10 + 20 / Math.sqrt(2), layerer.spacing(graph, layer, sequence, port, a), 1e-9);
    layerer.finish(graph, lane, sequence);
  }

  @Test
  public void groupsAreIgnoredOnlyWhenAskedTo() {
    sequence.add(lane);
    Node a = node(0, null, 0, 0, new NodeDescriptor("left"));
    Node b = node(100, null, 0, 0, new NodeDescriptor("right"));
    layerer.prepare(graph, lane, sequence);
    assertEquals(15, layerer.spacing(graph, layer, sequence, a, b), 1e-9);
    // Only the flag changes between the two queries, yet 15 drops to 0, so the differing
    // descriptors alone account for that spacing.
    layerer.setIgnoreGroups(true);
    assertEquals(0, layerer.spacing(graph, layer, sequence, a, b), 1e-9);
  }
}
