/*
 * Marks a node label as one to place; adds nothing to its base class.
 */
package dalrarel.labeling;

import dalrarel.layout.mapping.NodeLabel;

/**
 * A node label to place.
 */
class LabelNodeCandidate extends LabelCandidate {
  LabelNodeCandidate(int index, NodeLabel label) {
    super(index, label);
  }
}
