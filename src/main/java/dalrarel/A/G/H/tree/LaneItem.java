/*
 * Owns one NodeChain made with the item; chain() returns that same object, so changes made through
 * it change the layer.
 */
package dalrarel.A.G.H.tree;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeChain;

/**
 * One layer of a lane: a chain of nodes.
 */
public class LaneItem {
  private final NodeChain chain = new NodeChain();

  public NodeChain chain() {
    return chain;
  }

  /** Links the node as the last cell of the chain. */
  public void addNode(Node node) {
    chain.add(node);
  }

  /** A new, empty layer. */
  public LaneItem copy() {
    return new LaneItem();
  }
}
