/*
 * Runs the stage's core layout on a graph with the group nodes taken out. doLayout finds the group
 * nodes with a GroupHierarchy, removes each one's edges and then the node itself, and runs
 * doLayoutCore. A finally block reinserts the nodes and then the edges, so the graph is restored
 * even if the core throws. When the stage is disabled, hiding is off, or the graph has no groups,
 * the core runs on the graph as it stands.
 */
package dalrarel.layout.mapping.grouping;

import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.layout.grouping.GroupHierarchy;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * A stage that takes the group nodes and their edges out of the graph while its core runs, and
 * puts them back afterwards. With hiding switched off, group nodes stay and are laid out like any
 * other node.
 */
public class GroupNodeHider extends AbstractLayoutStage {
    /**
     * Both flags must be true for hiding; either one false makes doLayout go straight to the core.
     */
    private boolean enabled = true;
    private boolean hideGroupNodes = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHideGroupNodes() {
        return hideGroupNodes;
    }

    /** Whether group nodes are taken out while the core runs. */
    public void setHideGroupNodes(boolean hide) {
        hideGroupNodes = hide;
    }

    /**
     * Same flag as setHideGroupNodes; it covers every group node.
     */
    public void setHideGroups(boolean hide) {
        setHideGroupNodes(hide);
    }

    /**
     * Also sets the one shared flag, which covers empty and non-empty group nodes alike.
     */
    public void setHideEmptyGroupNodes(boolean hide) {
        setHideGroupNodes(hide);
    }

    /**
     * Defers wholly to canLayoutCore, so whether groups get hidden does not change the answer.
     */
    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        if (!enabled || !hideGroupNodes || !GroupHierarchy.hasGroups(graph)) {
            doLayoutCore(graph);
            return;
        }
        final GroupHierarchy hierarchy = new GroupHierarchy(graph);
        final NodeList groups = new NodeList();
        final EdgeList edges = new EdgeList();
        // All group nodes are gathered before any removal, so this cursor walks a graph that is
        // not yet being changed.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (hierarchy.isGroupNode(nc.node())) {
                groups.add(nc.node());
            }
        }
        for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
            for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
                // Only edges whose graph is this one are recorded and removed, so every recorded
                // edge is one this method took out and must put back.
                if (ec.edge().getGraph() == graph) {
                    edges.add(ec.edge());
                    graph.removeEdge(ec.edge());
                }
            }
            // The node's edges were removed just above, so the node leaves with none of its own
            // edges still attached.
            graph.removeNode(nc.node());
        }
        try {
            doLayoutCore(graph);
        } finally {
            // Nodes go back before edges because each edge needs both of its ends in the graph
            // again; keep this order.
            for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
                graph.reInsertNode(nc.node());
            }
            for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
                graph.reInsertEdge(ec.edge());
            }
        }
    }
}
