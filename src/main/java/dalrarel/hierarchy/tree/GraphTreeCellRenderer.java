/*
 * Renders tree cells for graph nodes by showing their realizer's label text instead of the node
 * object; everything else is left to the default renderer.
 */
package dalrarel.hierarchy.tree;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import dalrarel.graph.base.Node;
import dalrarel.selection.Graph2DView;

/**
 * Shows each node of a view by its label text.
 */
public class GraphTreeCellRenderer extends DefaultTreeCellRenderer {
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Only nodes of a Graph2DView have a realizer to ask; other values, such as the root graph
        // at the top of a hierarchy tree, are passed on unchanged.
        if (value instanceof Node && ((Node) value).getGraph() instanceof Graph2DView) {
            value = ((Graph2DView) ((Node) value).getGraph()).getRealizer((Node) value).getLabelText();
        }
        // The replaced value still goes through the default renderer, so selection and focus
        // drawing stay as usual.
        return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
}
