// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

/**
 * A segment layout: a straight piece of a route on one cell, over a stretch of it, moved across
 * the line by its offset once the segments are laid out. Routes that hold the same segment layout
 * run together there.
 */
public class L {
    private final M cell;
    private U path;
    private final Object end;
    private double offset;
    private L previous;

    L(M cell, U path, Object end) {
        this.cell = cell;
        this.path = path;
        this.end = end;
    }

    /** A copy of the other segment layout. */
    public L(L other) {
        this(other.cell, other.path, other.end);
        offset = other.offset;
        previous = other.previous;
    }

    public M A() {
        return cell;
    }

    public U F() {
        return path;
    }

    public void A(U path) {
        this.path = path;
    }

    /** The node at whose border this segment starts or ends, null for an inner segment. */
    public Object I() {
        return end;
    }

    /** Sets the offset across the line. */
    public void A(double offset) {
        this.offset = offset;
    }

    double offset() {
        return offset;
    }

    /** Sets the segment layout that comes before this one on its route. */
    public void A(L previous) {
        this.previous = previous;
    }
}
