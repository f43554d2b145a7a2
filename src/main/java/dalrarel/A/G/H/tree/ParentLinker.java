package dalrarel.A.G.H.tree;

/**
 * Keys of the ordering work graph of a graph.
 */
public interface ParentLinker {
  /** Key of the provider that gives the graph's work graph: one node per id, an edge per order. */
  Object GRAPH_KEY = "dalrarel.A.G.H.tree.ParentLinker.GRAPH_KEY";
}
