package dalrarel.A.G.H.tree;

import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Stand-in for the spacing of the items of one node in a layered engine: two neighbours that
 * belong to the same node stand half the minimum distance apart; other pairs get nothing here.
 */
class SequenceLayerer implements LayerStage {
  private double minDistance;

  void setMinDistance(double minDistance) {
    this.minDistance = minDistance;
  }

  public double spacing(LayoutGraph graph, LaneItem layer, Sequence sequence, Node node1, Node node2) {
    if (node1 == null || node2 == null) {
      return 0;
    }
    return sequence.itemOf(node1).getNode() == sequence.itemOf(node2).getNode() ? minDistance / 2 : 0;
  }
}
