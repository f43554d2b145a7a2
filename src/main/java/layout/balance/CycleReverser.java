package layout.balance;

import dalrarel.graph.layout.balance.tree.ReversalLayouter;

/**
 * Ranks the nodes of a graph and reverses the edges that point back: the cycle step of
 * TreeCoreLayouter.
 */
public interface CycleReverser extends ReversalLayouter {
}
