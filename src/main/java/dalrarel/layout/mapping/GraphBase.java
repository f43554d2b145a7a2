/*
 * Keeps the layouts in node and edge maps and creates them on first request, so getLayout never
 * returns null and always returns the same object for an element. Labels are kept as one array per
 * element, which grows by one for each label added through the label factory. The factory also
 * records each label's owner for getFeature.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.DataProviderFactory;

/**
 * The plain layout graph: it keeps the layouts and labels of its nodes and edges itself. New
 * nodes are 30 by 30 at the origin; new edges run from center to center without bends.
 */
public class GraphBase extends LayoutGraph {
    private final NodeMap nodeLayouts = DataProviderFactory.createNodeMap();
    private final EdgeMap edgeLayouts = DataProviderFactory.createEdgeMap();
    private final NodeMap nodeLabels = DataProviderFactory.createNodeMap();
    private final EdgeMap edgeLabels = DataProviderFactory.createEdgeMap();
    /**
     * One map serves both kinds of label, keyed by the label object, and both getFeature overloads
     * read it.
     */
    private final java.util.Map labelOwners = new java.util.HashMap();

    public GraphBase() {
    }

    public NodeLayout getLayout(Node n) {
        NodeLayout layout = (NodeLayout) nodeLayouts.get(n);
        if (layout == null) {
            layout = new NodeLayoutImpl();
            nodeLayouts.set(n, layout);
        }
        return layout;
    }

    public EdgeLayout getLayout(Edge e) {
        EdgeLayout layout = (EdgeLayout) edgeLayouts.get(e);
        if (layout == null) {
            layout = new EdgeLayoutImpl();
            edgeLayouts.set(e, layout);
        }
        return layout;
    }

    public NodeLabelLayout[] getLabelLayout(Node n) {
        final NodeLabelLayout[] labels = (NodeLabelLayout[]) nodeLabels.get(n);
        // An element without labels gets a new empty array on each call, and writing into it
        // stores nothing.
        return labels != null ? labels : new NodeLabelLayout[0];
    }

    public EdgeLabelLayout[] getLabelLayout(Edge e) {
        final EdgeLabelLayout[] labels = (EdgeLabelLayout[]) edgeLabels.get(e);
        return labels != null ? labels : new EdgeLabelLayout[0];
    }

    public Node getFeature(NodeLabelLayout label) {
        // Returns null for a label that was never added through this graph's label factory.
        return (Node) labelOwners.get(label);
    }

    public Edge getFeature(EdgeLabelLayout label) {
        return (Edge) labelOwners.get(label);
    }

    protected LabelFactory createLabelFactory() {
        return new LabelBase() {
            public LayoutGraph getLayoutGraph() {
                return GraphBase.this;
            }

            public void addNodeLabelLayout(Node owner, NodeLabelLayout label) {
                final NodeLabelLayout[] labels = getLabelLayout(owner);
                // Copies into an array one longer and stores that, so arrays handed out earlier
                // keep their old length.
                final NodeLabelLayout[] grown = java.util.Arrays.copyOf(labels, labels.length + 1);
                grown[labels.length] = label;
                nodeLabels.set(owner, grown);
                // Adding the same label twice lists it twice, and the owner recorded is the last
                // one.
                labelOwners.put(label, owner);
            }

            public void addEdgeLabelLayout(Edge owner, EdgeLabelLayout label) {
                final EdgeLabelLayout[] labels = getLabelLayout(owner);
                final EdgeLabelLayout[] grown = java.util.Arrays.copyOf(labels, labels.length + 1);
                grown[labels.length] = label;
                edgeLabels.set(owner, grown);
                labelOwners.put(label, owner);
            }
        };
    }
}
