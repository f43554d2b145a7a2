package dalrarel.A.G.H.tree;

/**
 * Keys of the ordering constraints of a graph.
 */
public interface LinkKeys {
  /** Key of the provider that gives the graph's NodeIdIndex: each id's ConstraintList. */
  Object INDEX_KEY = "dalrarel.A.G.H.tree.LinkKeys.INDEX_KEY";
}
