package dalrarel.A.G.H.tree;

/**
 * Keys of the providers of an ordering work graph.
 */
public interface ConstraintManager {
  /** Key of the provider that gives the work graph's map from ids to its nodes. */
  Object NODE_MAP_DP_KEY = "dalrarel.A.G.H.tree.ConstraintManager.NODE_MAP_DP_KEY";

  /** Key of the work graph's node map. */
  Object WRAPPER_DP_KEY = "dalrarel.A.G.H.tree.ConstraintManager.WRAPPER_DP_KEY";
}
