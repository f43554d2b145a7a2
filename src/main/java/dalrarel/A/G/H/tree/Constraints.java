/*
 * Looks up the NodeIdIndex under INDEX_KEY and turns both nodes into ids. It then scans each id's
 * ConstraintList for a type 0 entry that names the other id.
 */
package dalrarel.A.G.H.tree;

import java.util.Iterator;

import dalrarel.graph.base.ConstraintList;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;

/**
 * Reads the ordering constraints that LayerAssigner keeps in the index under LinkKeys.INDEX_KEY,
 * where each node stands by its id under Layouter.NODE_ID_DPKEY, or by itself.
 */
final class Constraints {
  private Constraints() {
  }

  /**
   * Whether one of the two nodes is ordered before the other in the same layer (a constraint of
   * type 0). The sequence and the compact mode do not change the answer.
   */
  static boolean isConstrained(LayoutGraph graph, Sequence sequence, Node node1, Node node2, boolean compactMode) {
    DataProvider index = graph.getDataProvider(LinkKeys.INDEX_KEY);
    // No index provider, or a missing node, means no constraint is known, so the answer is false.
    if (index == null || node1 == null || node2 == null) {
      return false;
    }
    NodeIdIndex constraints = (NodeIdIndex)index.get(graph);
    DataProvider ids = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
    Object id1 = ids != null && ids.get(node1) != null ? ids.get(node1) : node1;
    Object id2 = ids != null && ids.get(node2) != null ? ids.get(node2) : node2;
    // Both directions are tried because only the first id's own list is read, so a constraint (0,
    // b) kept under a is found for (a, b) and for (b, a).
    return ordersBefore(constraints, id1, id2) || ordersBefore(constraints, id2, id1);
  }

  private static boolean ordersBefore(NodeIdIndex constraints, Object id, Object reference) {
    ConstraintList list = (ConstraintList)constraints.get(id);
    // An id with no list leaves the iterator null, so the loop never runs and the answer is false.
    for (Iterator it = list != null ? list.iterator() : null; it != null && it.hasNext();) {
      Constraint constraint = (Constraint)it.next();
      if (constraint.getType() == 0 && reference.equals(constraint.getReference())) {
        return true;
      }
    }
    return false;
  }
}
