/*
 * Splits the graph into components and empties it. Then, for each component in turn, it puts that
 * component's nodes and edges back, lets the core lay them out, shifts them into place and empties
 * the graph again. The running x offset is the only state carried from one component to the next.
 * A finally block puts every node and edge back whatever happens, so the caller gets its full
 * graph back even if the core throws.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.grouping.GroupHierarchy;

/**
 * A stage that lets its core lay out each connected component of the graph alone and then puts
 * the components side by side from left to right, their tops in one line. A group node and the
 * nodes inside it count as joined. A graph of one component goes to the core whole. The nodes and
 * edges keep their order in the graph. With flag 32 set, a component holding a node that the
 * provider under {@link #FIXED_KEY} maps to a value is laid out first and not moved; the others follow to
 * the right of it.
 */
public class ComponentLayouter extends AbstractLayoutStage {
    /** Marks the nodes that keep their place: their components are not moved while flag 32 is set. */
    public static final Object FIXED_KEY = "dalrarel.layout.mapping.ComponentLayouter.FIXED_KEY";

    /**
     * Only bit 32 is read, which turns on keeping fixed components in place.
     */
    private byte flags;
    private double componentSpacing = 20;
    private boolean groupingActive;

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public double getComponentSpacing() {
        return componentSpacing;
    }

    public void setComponentSpacing(double spacing) {
        componentSpacing = spacing;
    }

    public boolean isGroupingActive() {
        return groupingActive;
    }

    public void setGroupingActive(boolean active) {
        groupingActive = active;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        final List components = components(graph);
        // Zero or one component needs no splitting; the core sees the graph unchanged.
        if (components.size() < 2) {
            doLayoutCore(graph);
            return;
        }
        final DataProvider fixed = (flags & 32) != 0 ? graph.getDataProvider(FIXED_KEY) : null;
        if (fixed != null) {
            // The stable sort moves components that hold a fixed node to the front and keeps the
            // others in the order they were found.
            components.sort((a, b) -> Boolean.compare(!holdsFixed((NodeList) a, fixed),
                    !holdsFixed((NodeList) b, fixed)));
        }
        final NodeList nodes = new NodeList(graph.nodes());
        final EdgeList edges = new EdgeList(graph.edges());
        // Edges go out before nodes, so every edge is already out when its ends are removed.
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            graph.removeEdge(ec.edge());
        }
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            graph.removeNode(nc.node());
        }
        double x = 0;
        try {
            for (Object o : components) {
                final NodeList component = (NodeList) o;
                // Only this component's nodes return, and restore takes back just the edges with
                // both ends present, which are exactly this component's edges.
                restore(graph, component, edges);
                doLayoutCore(graph);
                final RectD box = graph.getBounds();
                if (fixed == null || !holdsFixed(component, fixed)) {
                    // Moves the box's left side to x and its top to 0: with x at 0 and a box at
                    // (30, 40) sized 100 by 50, the move is (-30, -40).
                    EdgeShifter.moveNodes(graph, graph.nodes(), x - box.x, -box.y);
                }
                // With spacing 20, the example leaves x at 100 + 20 = 120; taking the maximum
                // keeps x from moving left when a fixed component lies further left.
                x = Math.max(x, graph.getBounds().getMaxX() + componentSpacing);
                graph.clear();
            }
        } finally {
            // Clears whatever component is left, then puts back the full node and edge lists in
            // their original order.
            graph.clear();
            restore(graph, nodes, edges);
        }
    }

    /** Whether the provider maps some node of the component to a value. */
    private static boolean holdsFixed(NodeList component, DataProvider fixed) {
        for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
            if (fixed.get(nc.node()) != null) {
                return true;
            }
        }
        return false;
    }

    /** Puts the nodes back, then the edges whose ends are both back. */
    private static void restore(LayoutGraph graph, NodeList nodes, EdgeList edges) {
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            graph.reInsertNode(nc.node());
        }
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            // Edges to nodes that are still out of the graph wait for a later call.
            if (graph.contains(e.source()) && graph.contains(e.target())) {
                graph.reInsertEdge(e);
            }
        }
    }

    /** The node lists of the components, each in graph order, by their first nodes. */
    private List components(LayoutGraph graph) {
        final Map component = new HashMap();
        final List result = new ArrayList();
        final GroupHierarchy groups = GroupHierarchy.hasGroups(graph) ? new GroupHierarchy(graph) : null;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Nodes are marked when queued, so each one lands in exactly one member list, once.
            if (component.containsKey(nc.node())) {
                continue;
            }
            final NodeList members = new NodeList();
            final NodeList queue = new NodeList(nc.node());
            component.put(nc.node(), members);
            while (!queue.isEmpty()) {
                final Node v = queue.pop();
                members.add(v);
                final NodeList next = new NodeList(v.neighbors());
                if (groups != null) {
                    // Children and parent count as neighbours, which keeps a group and its content
                    // in one component.
                    next.addAll(groups.getChildren(v));
                    if (groups.getParent(v) != null) {
                        next.add(groups.getParent(v));
                    }
                }
                for (NodeCursor wc = next.nodes(); wc.ok(); wc.next()) {
                    if (!component.containsKey(wc.node())) {
                        component.put(wc.node(), members);
                        queue.add(wc.node());
                    }
                }
            }
            result.add(members);
        }
        for (Object o : result) {
            ((NodeList) o).sort((a, b) -> Integer.compare(((Node) a).index(), ((Node) b).index()));
        }
        return result;
    }
}
