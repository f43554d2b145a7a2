/*
 * The parts map groups nodes by layouter using equals, so nodes that share one layouter instance
 * are laid out in a single run. The runs happen in the order in which each layouter is first met
 * while walking the nodes.
 */
package dalrarel.A.G;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import dalrarel.A.J.M;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;

/**
 * A stage whose core, if any, lays out the whole graph first; then the nodes the provider under
 * {@link #ḅ} gives a layouter of their own go back to where they were and are laid out by it: each
 * layouter runs on its nodes alone, the other nodes hidden, and the nodes inside a group it moves
 * go along with the group.
 */
public class t extends DA {
    public static final Object ḅ = "dalrarel.A.G.t.LAYOUTER_KEY";

    public boolean canLayout(RA graph) {
        return true;
    }

    public void doLayout(RA graph) {
        // Without the provider no node has a layouter, parts stays empty, and only the core layout
        // runs.
        final DataProvider layouters = graph.getDataProvider(ḅ);
        final Map parts = new LinkedHashMap();
        final Map before = new LinkedHashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Object layouter = layouters != null ? layouters.get(nc.node()) : null;
            if (layouter != null) {
                ((Set) parts.computeIfAbsent(layouter, k -> new HashSet())).add(nc.node());
                before.put(nc.node(), graph.getCenter(nc.node()));
            }
        }
        doLayoutCore(graph);
        // Restoring the centers after the core runs means the core layout never decides where
        // these nodes end up.
        for (Object c : before.entrySet()) {
            graph.setCenter((Node) ((Map.Entry) c).getKey(), (M) ((Map.Entry) c).getValue());
        }
        if (parts.isEmpty()) {
            return;
        }
        final dalrarel.A.G.D.K groups = dalrarel.A.G.D.K.C(graph) ? new dalrarel.A.G.D.K(graph) : null;
        for (Object o : parts.entrySet()) {
            final Set nodes = (Set) ((Map.Entry) o).getValue();
            final Map centers = new LinkedHashMap();
            final dalrarel.A.D.Y hider = new dalrarel.A.D.Y(graph);
            // Walks a NodeList built from the graph's nodes rather than the live cursor, so
            // changes made inside the loop don't affect the walk.
            for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
                if (nodes.contains(nc.node())) {
                    centers.put(nc.node(), graph.getCenter(nc.node()));
                } else {
                    hider.B(nc.node());
                }
            }
            try {
                ((n) ((Map.Entry) o).getKey()).doLayout(graph);
            } finally {
                // Placed in finally so that hider.J runs even when the layouter throws.
                hider.J();
            }
            for (Object c : centers.entrySet()) {
                final Node v = (Node) ((Map.Entry) c).getKey();
                final M old = (M) ((Map.Entry) c).getValue();
                if (groups != null && groups.B(v)) {
                    // The offset is the node's move in this run: an old center of (10, 20) and a
                    // new one of (40, 25) pass 30 and 5.
                    FA.B(graph, groups.H(v).nodes(), graph.getCenterX(v) - old.A, graph.getCenterY(v) - old.D);
                }
            }
        }
        if (groups != null) {
            groups.B();
        }
    }
}
