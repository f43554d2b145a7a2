/*
 * Filters which nodes of a graph stay visible by the partition id a data provider returns for each
 * node. The set of marked ids is the whole state. Every change to that set, or to the provider,
 * calls refresh. Refresh brings back everything hidden and then hides each node whose id is not
 * marked, so the visible part is rebuilt from scratch each time rather than adjusted.
 */
package dalrarel.graph.util;

import java.util.HashSet;
import java.util.Set;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;

/**
 * Shows parts of a graph: a map gives each node the id of its partition. While partitions are
 * marked, only their nodes and the edges between them stay in the graph; with none marked, the
 * whole graph is shown. Hidden nodes and edges come back at the end of their sequences.
 */
public class PartitionHelper {
    private final Graph graph;
    private final ChildOrder hider;
    /**
     * A HashSet, so marking an id twice has no further effect, and null can be marked like any
     * other id.
     */
    private final Set marked = new HashSet();
    /**
     * Not final: showPartition(DataProvider) replaces it, and later refreshes read the new ids.
     */
    private DataProvider partition;

    public PartitionHelper(Graph graph, DataProvider partition) {
        this.graph = graph;
        this.partition = partition;
        hider = new ChildOrder(graph);
    }

    /** Shows the marked partitions again, taking in nodes and ids that changed since. */
    public void refresh() {
        // Restoring first brings back a node hidden under an earlier marking, and judges a node
        // whose id has changed by its new id.
        hider.restore();
        if (!marked.isEmpty()) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node v = nc.node();
                // Example: with {1, 3} marked, a node mapped to 2 is hidden and one mapped to 3
                // stays; a node mapped to null is hidden unless null itself was marked.
                if (!marked.contains(partition.get(v))) {
                    hider.hide(v);
                }
            }
        }
    }

    /** Shows the partition with the other marked ones. */
    public void mark(Object id) {
        marked.add(id);
        refresh();
    }

    /** Hides the partition, or shows the whole graph when it was the last one marked. */
    public void unmark(Object id) {
        // Removing an id that was never marked leaves the set as it was, but the graph is still
        // rebuilt.
        marked.remove(id);
        refresh();
    }

    /** Shows the partition alone. */
    public void showPartition(Object id) {
        // No refresh is needed after clearing, because mark refreshes once afterwards.
        marked.clear();
        mark(id);
    }

    /** Takes the map as the partition and shows the whole graph. */
    public void showPartition(DataProvider partition) {
        this.partition = partition;
        restoreAll();
    }

    /** Shows the whole graph. */
    public void restoreAll() {
        marked.clear();
        refresh();
    }

    public void restore() {
        restoreAll();
    }
}
