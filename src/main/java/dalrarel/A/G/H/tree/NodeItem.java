/*
 * An immutable entry that a Sequence keeps per node. Changing a node's kind, lane or descriptor
 * means building a new item and storing it with setItem.
 */
package dalrarel.A.G.H.tree;

import dalrarel.graph.base.Node;

/**
 * What a sequence knows of one node: its kind (0 for a plain node, other values for the helper
 * nodes that stand beside a node), the node it belongs to, the index of its lane and its
 * descriptor.
 */
public class NodeItem {
  private final Node node;
  private final byte kind;
  private final int laneIndex;
  /**
   * May be null; nothing here requires a descriptor, so callers check it before reading its band.
   */
  private final NodeDescriptor descriptor;

  public NodeItem(Node node, byte kind, int laneIndex, NodeDescriptor descriptor) {
    this.node = node;
    this.kind = kind;
    this.laneIndex = laneIndex;
    this.descriptor = descriptor;
  }

  /** The node the item belongs to: the node itself for a plain node. */
  public Node getNode() {
    return node;
  }

  public byte getKind() {
    return kind;
  }

  public int getLaneIndex() {
    return laneIndex;
  }

  /** The descriptor, or null. */
  public NodeDescriptor getDescriptor() {
    return descriptor;
  }
}
