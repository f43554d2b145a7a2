/*
 * Keeps a map from node id to center id, filled by assign and addCenter. isCenter gets a node's id
 * from the graph's NODE_ID_DPKEY provider and checks that the id maps to itself.
 */
package dalrarel.graph.layout.tree.support;

import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.Layouter;

/**
 * Assigns the nodes of a graph, by their ids under Layouter.NODE_ID_DPKEY, to center nodes; a
 * center is assigned to itself.
 */
public class CenterAssignment {
  private final Graph graph;
  private final Map centerOf = new HashMap();

  public CenterAssignment(Graph graph) {
    this.graph = graph;
  }

  public void assign(Object id, Object centerId) {
    centerOf.put(id, centerId);
  }

  public void addCenter(Object id) {
    assign(id, id);
  }

  /** Whether the node's id was made a center. */
  public boolean isCenter(Node node) {
    DataProvider ids = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
    Object id = ids != null ? ids.get(node) : null;
    // A node is never a center when the graph has no id provider or the node has no id. A later
    // assign of the same id replaces an earlier addCenter.
    return id != null && id.equals(centerOf.get(id));
  }

  /** Forgets every assignment. */
  public void dispose() {
    centerOf.clear();
  }
}
