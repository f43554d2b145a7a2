/*
 * Attaches new label layouts to the nodes and edges of the graph that getLayoutGraph returns.
 */
package dalrarel.layout.mapping;

/**
 * Adds label layouts to the nodes and edges of a layout graph.
 */
public interface LabelFactory {
    LayoutGraph getLayoutGraph();

    void addNodeLabelLayout(dalrarel.graph.base.Node owner, NodeLabelLayout label);

    void addEdgeLabelLayout(dalrarel.graph.base.Edge owner, EdgeLabelLayout label);
}
