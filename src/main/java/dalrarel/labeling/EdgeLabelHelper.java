/*
 * Builds the candidate boxes for one edge label from the edge's current path and a label model,
 * marking each candidate as internal when it crosses the path. Fixed labels, and labels with no
 * usable model, yield the label's own box with its current parameter. The labeling step therefore
 * always gets at least that candidate, unless the node overlap filter drops it.
 */
package dalrarel.labeling;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.ItemList;
import dalrarel.graph.geom.LineSegmentCursor;
import dalrarel.graph.geom.OrientedRectangle;
import dalrarel.graph.geom.PointPath;
import dalrarel.layout.mapping.EdgeLabel;
import dalrarel.layout.mapping.EdgeLabelFlags;
import dalrarel.layout.mapping.EdgeLabelModel;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Creates the candidates of edge labels.
 */
final class EdgeLabelHelper {
  private EdgeLabelHelper() {
  }

  /**
   * One candidate for each place the model offers, or without one, the label's own model when it
   * is an EdgeLabelModel; a fixed label, or one without either, gets its own box as its only
   * candidate. A candidate on the edge's path is internal. With
   * considerEdgeNodes, a candidate that overlaps the edge's source or target node is left out;
   * optimize changes nothing here.
   */
  static ItemList createCandidates(LayoutGraph graph, Edge edge, EdgeLabel label, EdgeLabelModel model,
      boolean fixed, boolean considerEdgeNodes, boolean optimize) {
    ItemList candidates = new ItemList();
    // A model given by the caller wins; the label's own model is used only if it is an
    // EdgeLabelModel, and otherwise model stays null.
    if (model == null && label.getLabelModel() instanceof EdgeLabelModel) {
      model = (EdgeLabelModel) label.getLabelModel();
    }
    PointPath path = EdgeShifter.getPath(graph, edge);
    OrientedRectangle box = new OrientedRectangle(label.getOrientedBox());
    // A single parameter means a single pass of the loop, which places the label's own box.
    Object[] parameters = fixed || model == null
        ? new Object[]{label.getModelParameter()} : model.getParameters(box, path);
    for (int i = 0; i < parameters.length; i++) {
      OrientedRectangle place = fixed || model == null
          ? box : model.getLabelPlacement(box.getSize(), path, parameters[i]);
      // Fixed labels are never filtered. With considerEdgeNodes, a candidate over the source or
      // target node's box is skipped, and if every candidate is skipped the list comes back empty.
      if (!fixed && considerEdgeNodes
          && (overlaps(place, graph, edge.source()) || overlaps(place, graph, edge.target()))) {
        continue;
      }
      boolean internal = false;
      // Stops at the first segment the candidate touches; a path with no segments leaves every
      // candidate external.
      for (LineSegmentCursor sc = path.lineSegments(); sc.ok() && !internal; sc.next()) {
        internal = OrientedRectangle.intersects(place, sc.segment(), 0);
      }
      candidates.add(new EdgeLabelFlags(place, parameters[i], label, internal));
    }
    return candidates;
  }

  private static boolean overlaps(OrientedRectangle box, LayoutGraph graph, dalrarel.graph.base.Node node) {
    // Uses the same negative EPSILON tolerance as the label overlap test in the greedy algorithm.
    return OrientedRectangle.intersects(box, graph.getRectangle(node), -AbstractLabelingAlgorithm.EPSILON);
  }
}
