/*
 * Fits a group node's box around the boxes of its children in the same view, widened by insets,
 * and then fits its enclosing groups in turn. The fitting happens only inside
 * setAutoBoundsEnabled(true); nothing here reacts to later moves of children, so a caller refits
 * by enabling again. Turning the flag off only stores it.
 */
package dalrarel.hierarchy.tree;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.graph.geom.RectD;
import dalrarel.selection.Graph2DView;
import dalrarel.selection.NodeRealizer;

/**
 * Keeps a group node's box around its children in the same view, with insets. Switching it on
 * fits the box, then the box of each enclosing group whose auto bounds are on; while it is off the
 * box stays as it is.
 */
public class AutoBoundsFeature {
    private final NodeRealizer realizer;
    private final DoubleInsets insets;
    /**
     * Starts on, but no box is fitted until setAutoBoundsEnabled is called.
     */
    private boolean enabled = true;

    public AutoBoundsFeature(NodeRealizer realizer, DoubleInsets insets) {
        this.realizer = realizer;
        this.insets = insets;
    }

    public DoubleInsets getInsets() {
        return insets;
    }

    public boolean isAutoBoundsEnabled() {
        return enabled;
    }

    public void setAutoBoundsEnabled(boolean enabled) {
        this.enabled = enabled;
        final Node n = realizer.getNode();
        // A realizer not yet bound to a node, or a node whose graph no hierarchy model holds, only
        // stores the flag.
        final HierarchyModel model = n == null ? null : HierarchyModel.forGraph(n.getGraph());
        if (!enabled || model == null) {
            return;
        }
        // The graph is cast to a view, so a model-held graph that is not a Graph2DView throws
        // ClassCastException here.
        final Graph2DView view = (Graph2DView) n.getGraph();
        final RectD box = new RectD();
        for (NodeCursor nc = model.childrenOf(n); nc.ok(); nc.next()) {
            // The children of a folder node live in its child graph, not in this view, so this
            // check leaves them out of the box.
            if (view.contains(nc.node())) {
                box.add(view.getRectangle(nc.node()));
            }
        }
        // With no child in the view the box is empty and the node keeps its bounds.
        if (!box.isEmpty()) {
            // Example: children spanning x 10 to 110 and y 20 to 70, with insets of 5 on every
            // side, give location (5, 15) and size 110 by 60.
            view.setLocation(n, box.x - insets.left, box.y - insets.top);
            view.setSize(n, box.width + insets.left + insets.right, box.height + insets.top + insets.bottom);
        }
        final Node parent = model.getParentNode(n);
        final AutoBoundsFeature outer = parent == null || !view.contains(parent) ? null
                : view.getRealizer(parent).getAutoBoundsFeature();
        if (outer != null && outer.isAutoBoundsEnabled()) {
            // This recurses upward: each enabled ancestor refits itself and then its own parent.
            // It stops at the top, at an ancestor not in this view, or at one whose feature is off
            // or missing.
            outer.setAutoBoundsEnabled(true);
        }
    }
}
