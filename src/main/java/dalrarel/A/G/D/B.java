package dalrarel.A.G.D;

import java.awt.geom.Rectangle2D;

import dalrarel.A.G.DA;
import dalrarel.A.G.RA;
import dalrarel.A.G.n;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * A stage that runs its core, if it has one, and then fits each group node around the nodes it
 * holds, innermost groups first, by the bounds its provider gives; without a provider the groups
 * keep their boxes.
 */
public class B extends DA {
    private D provider;

    public B(n core) {
        this(core, null);
    }

    public B(n core, D provider) {
        super(core);
        this.provider = provider;
    }

    public void E(D provider) {
        this.provider = provider;
    }

    public boolean canLayout(RA graph) {
        return canLayoutCore((LayoutGraph) graph);
    }

    public void doLayout(RA graph) {
        doLayoutCore(graph);
        if (provider != null && K.C(graph)) {
            final K groups = new K(graph);
            fit(graph, groups, null);
            groups.B();
        }
    }

    private void fit(RA graph, K groups, Node parent) {
        for (NodeCursor nc = groups.getChildren(parent).nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            if (groups.B(v)) {
                fit(graph, groups, v);
                final Rectangle2D r = provider.A(graph, v, groups.E(v));
                graph.setSize(v, r.getWidth(), r.getHeight());
                graph.setLocation(v, r.getX(), r.getY());
            }
        }
    }
}
