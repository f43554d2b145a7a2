/*
 * Checks that PotentialSolver weighs edge lengths against edge weights instead of packing nodes as
 * tightly as the lengths allow. On a graph of three nodes, the middle node ends up next to the end
 * that its heavier edge reaches. Only differences of potentials are asserted, so whatever offset
 * the solver gives s does not matter.
 */
package dalrarel.graph.algo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.DataProviderFactory;

public class PotentialSolverTest {
  @Test
  public void aNodeMovesToTheSideOfItsHeavierEdge() {
    // s -> m (length 1, weight 1), m -> t (length 1, weight 3), s -> t (length 10, weight 0):
    // the longest paths put m at 1 (cost 1 + 27); the least cost puts it at 9 (cost 9 + 3)
    Graph g = new Graph();
    Node s = g.createNode();
    Node m = g.createNode();
    Node t = g.createNode();
    NodeMap potentials = DataProviderFactory.createNodeMap();
    EdgeMap lengths = DataProviderFactory.createEdgeMap();
    EdgeMap weights = DataProviderFactory.createEdgeMap();
    Edge sm = g.createEdge(s, m);
    Edge mt = g.createEdge(m, t);
    Edge st = g.createEdge(s, t);
    lengths.setInt(sm, 1);
    lengths.setInt(mt, 1);
    lengths.setInt(st, 10);
    weights.setInt(sm, 1);
    weights.setInt(mt, 3);
    PotentialSolver.solve(g, potentials, weights, lengths);
    // Since t minus m then comes out as 1, the weight-3 edge mt spans only its length.
    assertEquals(9, potentials.getInt(m) - potentials.getInt(s));
    assertEquals(10, potentials.getInt(t) - potentials.getInt(s));
  }
}
