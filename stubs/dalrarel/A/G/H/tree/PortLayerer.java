package dalrarel.A.G.H.tree;

import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Stand-in for the port spacing of a layered engine: a neighbour whose lane has the port flag set
 * asks for the lane's spacing; the larger request of the two counts.
 */
class PortLayerer implements LayerStage {
  public double spacing(LayoutGraph graph, LaneItem layer, Sequence sequence, Node node1, Node node2) {
    return Math.max(portRoom(sequence, node1), portRoom(sequence, node2));
  }

  private static double portRoom(Sequence sequence, Node node) {
    RankConfig config = node != null ? sequence.laneAt(sequence.itemOf(node).getLaneIndex()).getConfig() : null;
    return config != null && config.getSides().port() == 1 ? config.getSpacing() : 0;
  }
}
