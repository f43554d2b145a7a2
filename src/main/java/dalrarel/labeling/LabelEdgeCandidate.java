/*
 * Marks an edge label as one to place; adds nothing to its base class.
 */
package dalrarel.labeling;

import dalrarel.layout.mapping.EdgeLabel;

/**
 * An edge label to place.
 */
class LabelEdgeCandidate extends LabelCandidate {
  LabelEdgeCandidate(int index, EdgeLabel label) {
    super(index, label);
  }
}
