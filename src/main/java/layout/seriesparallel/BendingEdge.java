/*
 * Lays out a group's content through the wrapped decomposition node, then widens the resulting
 * boxes by the group node's insets, read from the graph's node-insets provider. layoutPart
 * delegates without widening, so the insets are added only through layout.
 */
package layout.seriesparallel;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.layout.grouping.LayoutDataKeys;

/**
 * The layout of a decomposition node that holds the content of a group node: the boxes grow by the
 * group's insets, so that the parts beside keep clear of the group's border.
 */
class BendingEdge extends DecompositionNode {
  private final DecompositionNode inner;
  private final Node group;

  BendingEdge(DecompositionNode inner, Node group) {
    this.inner = inner;
    this.group = group;
  }

  PortBoxes layout(Node vertex, LayoutContext context) {
    final PortBoxes boxes = inner.layout(vertex, context);
    final DataProvider dp = context.getGraph().getDataProvider(LayoutDataKeys.NODE_INSETS);
    final DoubleInsets insets = dp != null ? (DoubleInsets) dp.get(group) : null;
    // With no insets provider, or no insets for this group, the boxes are returned as the inner
    // node made them; grow also does nothing on empty boxes, so a part without extent gets no
    // margin.
    if (insets != null) {
      boxes.grow(insets.left, insets.top, insets.right, insets.bottom);
    }
    return boxes;
  }

  PortBoxes layoutPart(Node vertex, LayoutContext context) {
    return inner.layoutPart(vertex, context);
  }
}
