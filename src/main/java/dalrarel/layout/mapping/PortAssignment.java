/*
 * Holds a side, an optional fixed point and a weight in final fields. The static factories build a
 * fixed assignment from coordinates, or a free one from a PortConstraint's side, both with weight
 * 0. The indexed getters ignore their arguments and answer for the single port, so code that walks
 * ports by index sees this one port at every index.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.PointD;

/**
 * A port chosen for an edge end: the side of its node it lies on (the {@link PortConstraint}
 * side values) and, for a fixed port, its point relative to the node's center; candidates with a
 * lower weight are preferred. Equal sides, points and weights make equal assignments.
 */
public class PortAssignment {
    /** Key of the provider that gives each edge a list of assignments for its source end. */
    public static final Object SOURCE_ASSIGNMENT_KEY = "dalrarel.layout.mapping.PortAssignment.SOURCE_ASSIGNMENT_KEY";

    /** Key of the provider that gives each edge a list of assignments for its target end. */
    public static final Object TARGET_ASSIGNMENT_KEY = "dalrarel.layout.mapping.PortAssignment.TARGET_ASSIGNMENT_KEY";

    private final int side;
    private final PointD point;
    private final double weight;

    /** An assignment on the side, fixed at the point unless it is null. */
    public PortAssignment(int side, PointD point, double weight) {
        this.side = side;
        this.point = point;
        this.weight = weight;
    }

    /** A fixed port at the point, on the side. */
    public static PortAssignment create(double x, double y, int side) {
        return new PortAssignment(side, new PointD(x, y), 0);
    }

    /** A port anywhere on the constraint's side. */
    public static PortAssignment fromConstraint(PortConstraint constraint) {
        // Only the side is read from the constraint; its offset and weight are not, so the result
        // is always free and has weight 0.
        return new PortAssignment(constraint.getSide(), null, 0);
    }

    public int getSide() {
        return side;
    }

    /** Whether the side is one of the sides given as a mask. */
    public boolean hasSide(int sideMask) {
        // Example: side 4 against mask 4 | 8 gives 4, so true; a side of 0 matches no mask at all.
        return (side & sideMask) != 0;
    }

    public boolean hasPoint() {
        return point != null;
    }

    /** The x of a fixed port, relative to the node's center; 0 for a free one. */
    public double getX() {
        // A free assignment and a fixed one at the center both report 0 here; hasPoint tells them
        // apart.
        return point != null ? point.x : 0;
    }

    public double getY() {
        return point != null ? point.y : 0;
    }

    public double getWeight() {
        return weight;
    }

    /** The side of the port at the index: an assignment holds one port, at index 0. */
    public int getSideAt(byte index) {
        return getSide();
    }

    /** The x of the port at the index, asked for the side given; an assignment holds one port. */
    public double getXAt(byte index, int side) {
        return getX();
    }

    public double getYAt(byte index, int side) {
        return getY();
    }

    public boolean equals(Object o) {
        if (!(o instanceof PortAssignment)) {
            return false;
        }
        final PortAssignment a = (PortAssignment) o;
        // Weights are compared with == and points through Objects.equals, so two free assignments
        // with the same side and weight are equal.
        return a.side == side && a.weight == weight && java.util.Objects.equals(a.point, point);
    }

    public int hashCode() {
        // The hash is built from the same three fields that equals compares.
        return java.util.Objects.hash(side, point, weight);
    }

    public String toString() {
        return "PortAssignment[side=" + side + ", point=" + point + ", weight=" + weight + "]";
    }
}
