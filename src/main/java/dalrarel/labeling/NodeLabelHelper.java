/*
 * Builds the candidate boxes for one node label from the node's layout and a label model, marking
 * a candidate internal when it lies within the node's box. Unlike the edge helper it filters
 * nothing, so the list has one entry per parameter.
 */
package dalrarel.labeling;

import dalrarel.graph.base.ItemList;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.OrientedRectangle;
import dalrarel.layout.mapping.LabelModel;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.NodeLabel;
import dalrarel.layout.mapping.NodeLayout;
import dalrarel.layout.mapping.SelfLoopLabel;

/**
 * Creates the candidates of node labels.
 */
final class NodeLabelHelper {
  private NodeLabelHelper() {
  }

  /**
   * One candidate for each place the model offers, or without one, the label's own model; a fixed
   * label, or one without either, gets its own box as its only candidate. A candidate inside the
   * node is internal.
   */
  static ItemList createCandidates(LayoutGraph graph, Node node, NodeLabel label, LabelModel model,
      boolean fixed) {
    ItemList candidates = new ItemList();
    // Any label model is taken here, unlike for edge labels, where only an EdgeLabelModel is
    // taken.
    if (model == null) {
      model = label.getLabelModel();
    }
    NodeLayout layout = graph.getLayout(node);
    OrientedRectangle box = new OrientedRectangle(label.getOrientedBox());
    OrientedRectangle nodeBox = new OrientedRectangle(graph.getRectangle(node));
    // Fixed labels and labels without a model get one parameter, their current one, placed at
    // their own box.
    Object[] parameters = fixed || model == null
        ? new Object[]{label.getModelParameter()} : model.getParameters(box, layout);
    for (int i = 0; i < parameters.length; i++) {
      OrientedRectangle place = fixed || model == null
          ? box : model.getLabelPlacement(box.getSize(), layout, parameters[i]);
      // A candidate is internal when the node box holds it within EPSILON; a candidate that sticks
      // out on any side is external.
      candidates.add(new SelfLoopLabel(place, parameters[i], label,
          OrientedRectangle.contains(nodeBox, place, AbstractLabelingAlgorithm.EPSILON)));
    }
    return candidates;
  }
}
