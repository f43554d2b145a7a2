/*
 * When delegating, adds temporary edges before the wrapped layouter runs and removes them
 * afterwards. The wrapped layouter is first given this stage's core layouter, so it lays out with
 * the same core. canLayout only asks whether the core can lay out the graph.
 */
package dalrarel.circular;

import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.CoreLayouterHolder;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Wraps a component layouter for the grouped style. Delegating, it hands the graph to the
 * wrapped layouter with the nodes of each custom group tied together by edges, so that no group
 * is split among components, and takes those edges out again; otherwise its core lays out the
 * whole graph.
 */
class ComponentWrapper extends AbstractLayoutStage {
    private final CoreLayouterHolder wrapped;
    private boolean delegating;

    ComponentWrapper(CoreLayouterHolder wrapped) {
        this.wrapped = wrapped;
    }

    void setDelegating(boolean delegating) {
        this.delegating = delegating;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        if (!delegating || wrapped == null) {
            doLayoutCore(graph);
            return;
        }
        final DataProvider groups = graph.getDataProvider(CircularGrouper.CUSTOM_GROUPS_KEY);
        final Map firstNodes = new HashMap();
        final EdgeList ties = new EdgeList();
        // With no group provider the loop never runs and no ties are added.
        for (NodeCursor nc = graph.nodes(); groups != null && nc.ok(); nc.next()) {
            final Object id = groups.get(nc.node());
            // putIfAbsent keeps the first node of each id, so the ties form a star: a, b and c in
            // one group give edges a-b and a-c. Nodes without an id are skipped.
            final Node first = id == null ? null : (Node) firstNodes.putIfAbsent(id, nc.node());
            if (first != null) {
                ties.add(graph.createEdge(first, nc.node()));
            }
        }
        wrapped.setCoreLayouter(getCoreLayouter());
        try {
            wrapped.doLayout(graph);
        } finally {
            // The ties are removed in finally, so the graph loses them even when the wrapped
            // layout throws.
            for (EdgeCursor ec = ties.edges(); ec.ok(); ec.next()) {
                graph.removeEdge(ec.edge());
            }
        }
    }
}
