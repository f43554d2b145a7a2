/*
 * Pairs a label with its index, a fixed flag and a list of candidates, and writes a chosen
 * candidate back to the label.
 */
package dalrarel.labeling;

import dalrarel.graph.base.ItemList;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.layout.mapping.EdgeLabel;
import dalrarel.layout.mapping.EdgeLabelCost;

/**
 * A label to place, with its candidates ({@link EdgeLabelCost}); a fixed label keeps its box.
 */
class LabelCandidate {
  final int index;
  final EdgeLabel label;
  private boolean fixed;
  /**
   * Starts empty, so a label never given candidates is skipped by the greedy algorithm and keeps
   * its box.
   */
  private ItemList candidates = new ItemList();

  LabelCandidate(int index, EdgeLabel label) {
    this.index = index;
    this.label = label;
  }

  boolean isFixed() {
    return fixed;
  }

  void setFixed(boolean fixed) {
    this.fixed = fixed;
  }

  ItemList getCandidates() {
    return candidates;
  }

  void setCandidates(ItemList candidates) {
    this.candidates = candidates;
  }

  /** Gives the label the box and the model parameter of the candidate. */
  void assign(EdgeLabelCost candidate) {
    // The box is built anew from the candidate, and the parameter is stored as well so the label's
    // model agrees with the box.
    label.setOrientedBox(new OrientedBox(candidate));
    label.setModelParameter(candidate.getParameter());
  }
}
