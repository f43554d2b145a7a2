package dalrarel.graphlib.layout.tree;

import java.util.Comparator;

import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Stand-in for a tree placer and router. It places each rooted tree of the graph from top to
 * bottom: every node centered in the box {@link #getNodeSize} gives it, above the row of its
 * children, every subtree in a column range of its own, the trees side by side; edges run
 * straight between centers. An edge order set beforehand orders the children (by its double
 * values), a node order the roots; afterwards they hold the preorder number of each node and
 * the rank of each edge among its siblings.
 */
public class TreeRouter {
    private double spacing = 20;
    private NodeMap nodeOrder;
    private EdgeMap edgeOrder;
    private NodeMap widths;
    private int count;

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    public double getSpacing() {
        return spacing;
    }

    public void setNodeOrder(NodeMap nodeOrder) {
        this.nodeOrder = nodeOrder;
    }

    public NodeMap getNodeOrder() {
        return nodeOrder;
    }

    public void setEdgeOrder(EdgeMap edgeOrder) {
        this.edgeOrder = edgeOrder;
    }

    public EdgeMap getEdgeOrder() {
        return edgeOrder;
    }

    public void doLayoutCore(LayoutGraph graph) {
        final EdgeMap edges = edgeOrder;
        final NodeMap nodes = nodeOrder;
        if (edges != null) {
            graph.sortEdges(null, Comparator.comparingDouble(e -> edges.getDouble(e)));
        }
        final NodeList roots = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (nc.node().inDegree() == 0) {
                roots.add(nc.node());
            }
        }
        if (nodes != null) {
            roots.sort(Comparator.comparingInt(v -> nodes.getInt(v)));
        }
        nodeOrder = DataProviderFactory.createNodeMap();
        edgeOrder = DataProviderFactory.createEdgeMap();
        widths = DataProviderFactory.createNodeMap();
        count = 0;
        double x = 0;
        for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
            place(graph, nc.node(), x, 0);
            x += widths.getDouble(nc.node()) + spacing;
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            EdgeShifter.resetPath(graph, ec.edge());
        }
    }

    /** The box to keep free about the node's center. */
    protected Dimension2D getNodeSize(LayoutGraph graph, Node v) {
        return graph.getSize(v);
    }

    /** The width of the subtree, each node numbered in preorder and each edge ranked. */
    private double width(LayoutGraph graph, Node v) {
        nodeOrder.setInt(v, count++);
        double children = -spacing;
        int rank = 0;
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
            if (nodeOrder.get(ec.edge().target()) == null) {
                edgeOrder.setInt(ec.edge(), rank++);
                children += width(graph, ec.edge().target()) + spacing;
            }
        }
        final double w = Math.max(getNodeSize(graph, v).width, children);
        widths.setDouble(v, w);
        return w;
    }

    private void place(LayoutGraph graph, Node v, double left, double top) {
        if (widths.get(v) == null) {
            width(graph, v);
        }
        final Dimension2D size = getNodeSize(graph, v);
        final double w = widths.getDouble(v);
        graph.setCenter(v, left + w / 2, top + size.height / 2);
        double children = -spacing;
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
            if (edgeOrder.get(ec.edge()) != null) {
                children += widths.getDouble(ec.edge().target()) + spacing;
            }
        }
        double x = left + (w - children) / 2;
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
            if (edgeOrder.get(ec.edge()) != null) {
                place(graph, ec.edge().target(), x, top + size.height + spacing);
                x += widths.getDouble(ec.edge().target()) + spacing;
            }
        }
    }
}
