/*
 * Lets a graph supply neighbour gaps through its data: forGraph asks the provider under KEY for
 * the graph-level value.
 */
package dalrarel.A.G.H.tree;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Spacing between two neighbours, given from outside: a graph holds one under KEY.
 */
public interface SpacingProvider {
  Object KEY = "dalrarel.A.G.H.tree.SpacingProvider.KEY";

  double spacing(LayoutGraph graph, Sequence sequence, Node node1, Node node2);

  /** The provider the graph holds under KEY, or null. */
  static SpacingProvider forGraph(Graph graph) {
    DataProvider dp = graph.getDataProvider(KEY);
    Object provider = dp != null ? dp.get(graph) : null;
    // A value of another type, or no value, gives null rather than a ClassCastException.
    return provider instanceof SpacingProvider ? (SpacingProvider)provider : null;
  }
}
