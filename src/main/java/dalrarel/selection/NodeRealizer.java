/*
 * Adds to NodeLayoutImpl a back reference to the node, filled in by Graph2DView, and one NodeLabel
 * created with the realizer. The label always reports through this realizer's current node.
 */
package dalrarel.selection;

import dalrarel.graph.base.Node;
import dalrarel.hierarchy.tree.AutoBoundsFeature;
import dalrarel.layout.mapping.NodeLayoutImpl;

/**
 * The box and label of a node in a view. Plain realizers have neither auto bounds nor size
 * constraints.
 */
public class NodeRealizer extends NodeLayoutImpl {
    /** The node this realizer belongs to, set by the view. */
    Node node;
    private final NodeLabel label = new NodeLabel(this);

    public Node getNode() {
        return node;
    }

    public NodeLabel getLabel() {
        return label;
    }

    public String getLabelText() {
        return label.getText();
    }

    public AutoBoundsFeature getAutoBoundsFeature() {
        // Always null, so callers must cope with a realizer that has no auto bounds.
        return null;
    }

    public SizeConstraintProvider getSizeConstraintProvider() {
        // Always null, so no minimum size applies to a plain realizer.
        return null;
    }
}
