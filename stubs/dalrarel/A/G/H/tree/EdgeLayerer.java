package dalrarel.A.G.H.tree;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.layout.mapping.LabelLayout;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Stand-in for the edge spacing of a layered engine: two neighbours joined by edges get room for
 * the widest label of those edges between them; in compact mode they get none.
 */
class EdgeLayerer implements LayerStage {
  private boolean compactMode;

  void setCompactMode(boolean compactMode) {
    this.compactMode = compactMode;
  }

  public double spacing(LayoutGraph graph, LaneItem layer, Sequence sequence, Node node1, Node node2) {
    double room = 0;
    for (EdgeCursor ec = node1 != null && node2 != null && !compactMode ? node1.edges() : null; ec != null && ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (edge.opposite(node1) == node2) {
        LabelLayout[] labels = graph.getLabelLayout(edge);
        for (int i = 0; i < labels.length; i++) {
          room = Math.max(room, labels[i].getBox().getWidth());
        }
      }
    }
    return room;
  }
}
