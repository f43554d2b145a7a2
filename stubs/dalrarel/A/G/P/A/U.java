// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

/** The stretch of a grid line that a segment covers, from where it starts to where it ends. */
public class U {
    final double x1;
    final double y1;
    final double x2;
    final double y2;

    U(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /** Whether the other stretch has the same ends. */
    public boolean E(U other) {
        return x1 == other.x1 && y1 == other.y1 && x2 == other.x2 && y2 == other.y2;
    }
}
