/*
 * Describes where an edge end may attach: a side value and a strong flag, read per edge from the
 * graph's providers under the grouping keys. A plain constraint has no offset and weight 0. The
 * private AtPoint subclass, made only by the four-argument create, adds a fixed offset from the
 * node center and a weight, and is always strong. pointOn turns either kind into a concrete offset
 * for a given node size. Many methods are aliases: isStrong backs hasPoint, isFixed,
 * isConstrained, isUnrestricted and isLocated, and isAnySide backs isUnconstrained and isFree.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Graph;

/**
 * Where an edge end may meet its node: on a given side or on any side; a strong constraint also
 * keeps the end's current point. The side values are bits, so that a mask may hold several.
 */
public class PortConstraint {
    /**
     * Each side is a single bit, so sides can be combined with OR; ANY_SIDE is 0 and so matches no
     * mask bit by itself.
     */
    public static final byte ANY_SIDE = 0;
    public static final byte NORTH = 1;
    public static final byte SOUTH = 2;
    public static final byte EAST = 4;
    public static final byte WEST = 8;

    private final byte side;
    private final boolean strong;

    /**
     * Protected so that AtPoint can pass its side and a fixed strong flag.
     */
    protected PortConstraint(byte side, boolean strong) {
        this.side = side;
        this.strong = strong;
    }

    /** A weak constraint on the side. */
    public static PortConstraint create(byte side) {
        return new PortConstraint(side, false);
    }

    /** A constraint on the side; a strong one keeps the end's point. */
    public static PortConstraint create(byte side, boolean strong) {
        return new PortConstraint(side, strong);
    }

    /** The constraint of the edge's source end, or null. */
    public static PortConstraint forSource(Graph graph, Edge e) {
        return get(graph, e, GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
    }

    /** The constraint of the edge's target end, or null. */
    public static PortConstraint forTarget(Graph graph, Edge e) {
        return get(graph, e, GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
    }

    public static PortConstraint ofSource(Graph graph, Edge e) {
        return forSource(graph, e);
    }

    public static PortConstraint ofTarget(Graph graph, Edge e) {
        return forTarget(graph, e);
    }

    private static PortConstraint get(Graph graph, Edge e, Object key) {
        final DataProvider dp = graph.getDataProvider(key);
        // The value is cast, so the provider must give a PortConstraint or null; a missing
        // provider also yields null.
        return dp != null ? (PortConstraint) dp.get(e) : null;
    }

    public byte getSide() {
        return side;
    }

    /** Whether the end keeps its current point. */
    public boolean isStrong() {
        return strong;
    }

    public boolean isAnySide() {
        return side == ANY_SIDE;
    }

    /** The sides allowed, as a mask: all four for any side. */
    public int getSideMask() {
        // Example: ANY_SIDE gives 1 | 2 | 4 | 8 = 15, and EAST gives 4.
        return side == ANY_SIDE ? NORTH | SOUTH | EAST | WEST : side;
    }

    public boolean equals(Object o) {
        // Offset and weight take no part, so an AtPoint equals a plain strong constraint on the
        // same side whatever its point and weight.
        return o instanceof PortConstraint && ((PortConstraint) o).side == side && ((PortConstraint) o).strong == strong;
    }

    public int hashCode() {
        // Example: a strong SOUTH gives 2 * 2 + 1 = 5; doubling the side leaves the low bit free
        // for the strength.
        return side * 2 + (strong ? 1 : 0);
    }

    public String toString() {
        return "PortConstraint[side=" + side + ", strong=" + strong + "]";
    }

    /** Whether the end keeps its current point: the same as {@link #isStrong()}. */
    public boolean hasPoint() {
        return isStrong();
    }

    /** A strong constraint at the point (x, y) from the node center, on the side, with a weight. */
    public static PortConstraint create(double x, double y, int side, double weight) {
        // The side is narrowed to byte, and the result is always strong with the given offset and
        // weight.
        return new AtPoint(x, y, (byte) side, weight);
    }

    public boolean isFixed() {
        return isStrong();
    }

    public boolean isConstrained() {
        return isStrong();
    }

    /** The point of the end relative to the node center, or null when the side is enough. */
    public dalrarel.graph.geom.PointD getOffset() {
        // Only AtPoint overrides this; pointOn and the offset form of create treat null as
        // side-only.
        return null;
    }

    /**
     * Where the end meets a node of the size, from its center: the constraint's point, if it has
     * one, else the middle of its side, the center for any side.
     */
    public dalrarel.graph.geom.PointD pointOn(double width, double height) {
        if (getOffset() != null) {
            return getOffset();
        }
        // Example for a 40 by 20 node: NORTH gives (0, -10) and EAST gives (20, 0); any unmatched
        // value, such as a combined mask like 5, falls to the default and gives the west point
        // (-20, 0).
        switch (side) {
            case ANY_SIDE:
                return new dalrarel.graph.geom.PointD(0, 0);
            case NORTH:
                return new dalrarel.graph.geom.PointD(0, -height / 2);
            case SOUTH:
                return new dalrarel.graph.geom.PointD(0, height / 2);
            case EAST:
                return new dalrarel.graph.geom.PointD(width / 2, 0);
            default:
                return new dalrarel.graph.geom.PointD(-width / 2, 0);
        }
    }

    /** The cost of using this port: the higher, the less it is wanted. */
    public double getWeight() {
        return 0;
    }

    /** A constraint at a given point. */
    private static class AtPoint extends PortConstraint {
        private final dalrarel.graph.geom.PointD offset;
        private final double weight;

        AtPoint(double x, double y, byte side, double weight) {
            super(side, true);
            // getOffset, and therefore pointOn, return this one instance rather than a copy.
            this.offset = new dalrarel.graph.geom.PointD(x, y);
            this.weight = weight;
        }

        public dalrarel.graph.geom.PointD getOffset() {
            return offset;
        }

        public double getWeight() {
            return weight;
        }
    }

    /** Whether any side will do. */
    public boolean isUnconstrained() {
        return isAnySide();
    }

    /** Whether the end keeps its point, so that no side is chosen for it. */
    public boolean isUnrestricted() {
        return isStrong();
    }

    public boolean isLocated() {
        return isStrong();
    }

    public boolean isFree() {
        return isAnySide();
    }

    /** A weak constraint on the side, or a strong one at the offset from the node center if one is given. */
    public static PortConstraint create(byte side, dalrarel.graph.geom.PointD offset) {
        // Example: a null offset gives a weak constraint on the side; offset (3, 0) gives a strong
        // AtPoint at (3, 0) with weight 0.
        return offset == null ? create(side) : create(offset.x, offset.y, side, 0);
    }

    /** The constraint of the end where the edge meets its target: see {@link #forTarget}. */
    public static PortConstraint forEdge(Graph graph, Edge e) {
        // Reads the target key only, so a constraint stored for the source end is never returned
        // here.
        return forTarget(graph, e);
    }
}
