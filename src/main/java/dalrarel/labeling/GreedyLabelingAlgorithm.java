/*
 * Places labels one at a time in array order, so earlier labels get first pick. The boxes of fixed
 * labels are collected first as obstacles. Each other label sorts its candidates by cost and takes
 * the first one that overlaps nothing placed so far. The chosen candidate then becomes an obstacle
 * for the labels after it.
 */
package dalrarel.labeling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.OrientedRectangle;
import dalrarel.layout.mapping.EdgeLabelCost;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * The plainest labeling: fixed labels keep their boxes; every other label, in the order of the
 * graph, takes its cheapest candidate that overlaps no label placed before it, or its cheapest
 * candidate when each one does. A label without candidates keeps its box.
 */
public class GreedyLabelingAlgorithm extends AbstractLabelingAlgorithm {
  void assignLabels(LayoutGraph layoutGraph, LabelCandidate[] labels) {
    List placed = new ArrayList();
    for (int i = 0; i < labels.length; i++) {
      if (labels[i].isFixed()) {
        // All fixed boxes go in before any free label is placed, so every free label avoids all of
        // them.
        placed.add(labels[i].label.getOrientedBox());
      }
    }
    for (int i = 0; i < labels.length; i++) {
      if (labels[i].isFixed() || labels[i].getCandidates().isEmpty()) {
        continue;
      }
      // Candidates are cast to both EdgeLabelCost and OrientedBox, so every candidate must be
      // both.
      Object[] candidates = labels[i].getCandidates().toArray();
      // Arrays.sort on objects is stable, so candidates of equal cost keep the order in which they
      // were created.
      Arrays.sort(candidates, new Comparator() {
        public int compare(Object a, Object b) {
          return Double.compare(getLabelCost((EdgeLabelCost) a), getLabelCost((EdgeLabelCost) b));
        }
      });
      // The fallback when every candidate overlaps something already placed.
      EdgeLabelCost chosen = (EdgeLabelCost) candidates[0];
      search:
      for (int j = 0; j < candidates.length; j++) {
        for (int k = 0; k < placed.size(); k++) {
          if (OrientedRectangle.intersects((OrientedBox) candidates[j], (OrientedBox) placed.get(k), -EPSILON)) {
            // Example: costs sort as 1, 2, 3; if the cost-1 candidate overlaps a placed box and
            // the cost-2 one does not, cost 2 is chosen.
            continue search;
          }
        }
        chosen = (EdgeLabelCost) candidates[j];
        break;
      }
      labels[i].assign(chosen);
      // Added even when it overlaps, so later labels avoid it too.
      placed.add(chosen);
    }
  }
}
