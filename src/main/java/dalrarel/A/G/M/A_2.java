/*
 * Declares two accessors: Q gives a Graph and J gives a Z.
 */
package dalrarel.A.G.M;

import dalrarel.graph.base.Graph;

/** A planar embedding of a graph: the graph and its faces. */
public interface A_2 {
    Graph Q();

    Z J();
}
