/*
 * Immutable record of one constraint: all five fields are final and public and are set once in the
 * constructor, though the nodes they refer to may still change.
 */
package dalrarel.A.G.C.F;

import dalrarel.A.A.Y;

/** A size constraint: the second node lies at least length grid units from the first in the direction. */
public class C {
    public final Y from;
    public final Y to;
    public final int length;
    public final int weight;
    public final B direction;

    public C(Y from, Y to, int length, int weight, B direction) {
        this.from = from;
        this.to = to;
        this.length = length;
        this.weight = weight;
        this.direction = direction;
    }
}
