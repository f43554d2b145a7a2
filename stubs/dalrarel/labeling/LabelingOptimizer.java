package dalrarel.labeling;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.OrientedRectangle;
import dalrarel.layout.mapping.EdgeLabel;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Stand-in for the label optimizer that moves placed labels apart. It does the simplest work:
 * each label that may move and overlaps a label before it (by more than the least distance) is
 * shifted by whole steps up, down, left or right, no farther than the greatest distance, to the
 * first spot where it overlaps none; a label that finds no such spot stays.
 */
class LabelingOptimizer {
  private double stepSize = 5;
  private double maxDistance = 35;
  private double minDistance = 5;
  private boolean moveNodeLabels = true;
  private boolean moveEdgeLabels = true;
  private boolean moveFixedLabels;

  void setStepSize(double stepSize) {
    this.stepSize = stepSize;
  }

  void setMaxDistance(double maxDistance) {
    this.maxDistance = maxDistance;
  }

  void setMinDistance(double minDistance) {
    this.minDistance = minDistance;
  }

  void setMoveNodeLabels(boolean moveNodeLabels) {
    this.moveNodeLabels = moveNodeLabels;
  }

  void setMoveEdgeLabels(boolean moveEdgeLabels) {
    this.moveEdgeLabels = moveEdgeLabels;
  }

  void setMoveFixedLabels(boolean moveFixedLabels) {
    this.moveFixedLabels = moveFixedLabels;
  }

  /** Labels for which userDP gives false are fixed. */
  void optimize(LayoutGraph graph, DataProvider userDP) {
    List labels = new ArrayList();
    List movable = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      collect(graph.getLabelLayout(nc.node()), moveNodeLabels, userDP, labels, movable);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      collect(graph.getLabelLayout(ec.edge()), moveEdgeLabels, userDP, labels, movable);
    }
    for (int i = 0; i < labels.size(); i++) {
      OrientedBox box = ((EdgeLabel) labels.get(i)).getOrientedBox();
      if (!movable.contains(labels.get(i)) || !overlaps(box, labels, i)) {
        continue;
      }
      spots:
      for (double d = stepSize; d <= maxDistance; d += stepSize) {
        for (int k = 0; k < 4; k++) {
          double dx = k == 0 ? d : k == 1 ? -d : 0;
          double dy = k == 2 ? d : k == 3 ? -d : 0;
          box.moveBy(dx, dy);
          if (!overlaps(box, labels, i)) {
            break spots;
          }
          box.moveBy(-dx, -dy);
        }
      }
    }
  }

  private void collect(EdgeLabel[] found, boolean move, DataProvider userDP, List labels, List movable) {
    for (int i = 0; i < found.length; i++) {
      labels.add(found[i]);
      if (move && (moveFixedLabels || userDP == null || userDP.getBool(found[i]))) {
        movable.add(found[i]);
      }
    }
  }

  private boolean overlaps(OrientedBox box, List labels, int count) {
    for (int j = 0; j < count; j++) {
      if (OrientedRectangle.intersects(box, ((EdgeLabel) labels.get(j)).getOrientedBox(), minDistance)) {
        return true;
      }
    }
    return false;
  }
}
