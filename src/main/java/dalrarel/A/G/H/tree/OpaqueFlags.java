/*
 * A holder that can't be instantiated, for the Flag byte wrapper and FlagMap, a HashedDataMap
 * subtype.
 */
package dalrarel.A.G.H.tree;

import dalrarel.graph.util.HashedDataMap;

/**
 * Side flags of nodes.
 */
public final class OpaqueFlags {
  private OpaqueFlags() {
  }

  /** A side: 1 left, 2 right, or another value such as FIXED's. */
  public static class Flag {
    /** The flag of a node whose layer is fixed. */
    public static final Flag FIXED = new Flag((byte) 3);

    private final byte value;

    /**
     * Flag doesn't override equals, so compare value() results, not Flag objects.
     */
    public Flag(byte value) {
      this.value = value;
    }

    public byte value() {
      return value;
    }
  }

  /** The flag of each node. */
  public static class FlagMap extends HashedDataMap {
  }
}
