/*
 * An immutable record fixed at construction; Constraints compares getType against 0 and
 * getReference against a node id to find same-layer orderings.
 */
package dalrarel.A.G.H.tree;

/**
 * An ordering constraint against a reference: type 0 orders before it in the same layer, type 1
 * after it in a later layer.
 */
public class Constraint {
  private final byte type;
  private final Object reference;
  private final int weight;

  public Constraint(byte type, Object reference, int weight) {
    this.type = type;
    this.reference = reference;
    this.weight = weight;
  }

  public byte getType() {
    return type;
  }

  public Object getReference() {
    return reference;
  }
}
