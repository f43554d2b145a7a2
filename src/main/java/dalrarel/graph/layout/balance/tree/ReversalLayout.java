/*
 * Asks a ReversalLayouter to rank the nodes and reverse some edges, then records the ranks as
 * items in a lane and registers that lane in a sequence. The reversed edges are turned back once
 * the ranks have been read.
 */
package dalrarel.graph.layout.balance.tree;

import dalrarel.A.G.H.tree.Lane;
import dalrarel.A.G.H.tree.LaneItem;
import dalrarel.A.G.H.tree.NodeItem;
import dalrarel.A.G.H.tree.Sequence;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Layers a graph by the ranks a ReversalLayouter gives it.
 */
public class ReversalLayout {
  private final ReversalLayouter layouter;

  public ReversalLayout(ReversalLayouter layouter) {
    this.layouter = layouter;
  }

  /**
   * Appends one item per rank to the lane, in rank order, each holding the nodes of its rank, and
   * gives every node a plain item (kind 0) of that lane in the sequence. The edges the ranking
   * reversed are turned back.
   */
  public void run(LayoutGraph graph, Lane lane, Sequence sequence) {
    NodeMap rank = graph.createNodeMap();
    EdgeList reversed = new EdgeList();
    // New items are appended after any items already in the lane, so ranks are read as offsets
    // from this index.
    int first = lane.size();
    // The call fills rank and reversed, and its result is taken as the number of ranks, with one
    // new item appended per rank.
    for (int i = layouter.reverseCycleEdges(graph, rank, reversed); i > 0; i--) {
      lane.insert(new LaneItem(), lane.size());
    }
    // The lane is added after its items exist; the returned index is what each NodeItem records.
    int laneIndex = sequence.add(lane);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // A rank outside 0 to count - 1 would address an item this run did not append.
      lane.get(first + rank.getInt(node)).addNode(node);
      sequence.setItem(node, new NodeItem(node, (byte) 0, laneIndex, null));
    }
    // This runs after every rank has been read, turning the edges in reversed back around.
    graph.reverseEdges(reversed);
    // The map made at the start is released last, once nothing reads it.
    graph.disposeNodeMap(rank);
  }
}
