package dalrarel.A.G.H.tree;

import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Stand-in for the base spacing rules of a layered engine, as IncrementalLayerer configures them:
 * nothing beside a layer's end, the node distance between two plain nodes (kind 0) and the edge
 * distance when a helper node is one of them, half of it between two helper nodes in compact mode.
 * The layer distance is kept for the distance between layers, which this stand-in does not give.
 */
class SpacingCalculator implements LayerStage {
  private double edgeDistance;
  private double layerDistance;
  private double nodeDistance;
  private boolean compactMode;

  void setEdgeDistance(double edgeDistance) {
    this.edgeDistance = edgeDistance;
  }

  void setLayerDistance(double layerDistance) {
    this.layerDistance = layerDistance;
  }

  void setNodeDistance(double nodeDistance) {
    this.nodeDistance = nodeDistance;
  }

  void setCompactMode(boolean compactMode) {
    this.compactMode = compactMode;
  }

  public double spacing(LayoutGraph graph, LaneItem layer, Sequence sequence, Node node1, Node node2) {
    if (node1 == null || node2 == null) {
      return 0;
    }
    boolean plain1 = sequence.itemOf(node1).getKind() == 0;
    boolean plain2 = sequence.itemOf(node2).getKind() == 0;
    if (plain1 && plain2) {
      return nodeDistance;
    }
    return compactMode && !plain1 && !plain2 ? edgeDistance / 2 : edgeDistance;
  }
}
