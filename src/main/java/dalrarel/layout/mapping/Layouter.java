/*
 * Declares the layout contract and the provider keys by which a layouter finds ids and selections
 * on the graph. The two default methods take the wider graph type and cast it to LayoutGraph
 * before passing it on, so they expect a LayoutGraph at run time.
 */
package dalrarel.layout.mapping;

/**
 * Computes a layout for a layout graph.
 */
public interface Layouter extends dalrarel.A.G.n {
    /** Key of the provider that gives each node's id. */
    Object NODE_ID_DPKEY = "dalrarel.layout.mapping.Layouter.NODE_ID_DPKEY";

    /** Key of the provider that gives each edge's id. */
    Object EDGE_ID_DPKEY = "dalrarel.layout.mapping.Layouter.EDGE_ID_DPKEY";

    /** Key of the provider that marks the selected nodes. */
    Object SELECTED_NODES = "dalrarel.layout.mapping.Layouter.SELECTED_NODES";

    /** Key of the provider that marks the selected edges. */
    Object SELECTED_EDGES = "dalrarel.layout.mapping.Layouter.SELECTED_EDGES";

    /** Whether this layouter can lay out the graph. */
    boolean canLayout(LayoutGraph graph);

    /** Lays out the graph. */
    void doLayout(LayoutGraph graph);

    /** Lays out the graph as a layout graph. */
    default void doLayout(dalrarel.A.G.RA graph) {
        // A graph of any other kind makes this cast throw ClassCastException, and the same holds
        // for canLayout below.
        doLayout((LayoutGraph) graph);
    }

    default boolean canLayout(dalrarel.A.G.RA graph) {
        return canLayout((LayoutGraph) graph);
    }
}
