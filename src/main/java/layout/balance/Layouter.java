/*
 * Declares what TreeCoreLayouter needs from its node placer: it calls setNodeMap before
 * layoutGraph, hands over the rank map as the index provider, and keeps providers under both label
 * keys for the length of the call. The bound setters only hand values over; what a placer does
 * with them is up to the placer.
 */
package layout.balance;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Places the nodes of given rows side by side: the node placer of TreeCoreLayouter.
 */
public interface Layouter {
  /** Key of the provider that gives the room each node needs beside its left side. */
  Object LEFT_LABEL_KEY = "layout.balance.Layouter.LEFT_LABEL_KEY";

  /** Key of the provider that gives the room each node needs beside its right side. */
  Object RIGHT_LABEL_KEY = "layout.balance.Layouter.RIGHT_LABEL_KEY";

  /**
   * Gives the nodes of the rows their x-coordinates, keeping the order of each row and the
   * y-coordinates. The graph holds just the nodes of the rows; the index provider gives each node
   * the index of its row.
   */
  void layoutGraph(LayoutGraph graph, NodeList[] rows, DataProvider indexProvider);

  /** Sets the map from each dummy node of the rows to the edge it stands for. */
  void setNodeMap(NodeMap dummyToEdge);

  void setMinX(double minX);

  void setMinY(double minY);

  void setMaxX(double maxX);

  void setMaxY(double maxY);
}
