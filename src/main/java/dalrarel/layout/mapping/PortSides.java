/*
 * Two thin factories over PortConstraint: atOffset makes a strong constraint at a point with
 * weight 0, and ofSide makes a weak one on a side.
 */
package dalrarel.layout.mapping;

/**
 * Makes port constraints by side.
 */
public final class PortSides {
    /** Key of the provider that gives an edge the nodes its end may move to instead. */
    public static final Object EDGE_ALTERNATIVES_KEY = "dalrarel.layout.mapping.PortSides.EDGE_ALTERNATIVES_KEY";

    /**
     * The constructor is private; only the static members are used.
     */
    private PortSides() {
    }

    /** A port at the point (x, y) from the node center, on the side. */
    public static PortConstraint atOffset(double x, double y, int side) {
        return PortConstraint.create(x, y, side, 0);
    }

    /** A port anywhere on the side. */
    public static PortConstraint ofSide(int side) {
        return PortConstraint.create((byte) side);
    }
}
