/*
 * A holder with a private constructor; C passes its arguments straight to PortConstraint.create.
 */
package dalrarel.A.G;

import dalrarel.layout.mapping.PortConstraint;

/** Port constraints under their short name; see {@link PortConstraint}. */
public final class k {
    private k() {
    }

    public static PortConstraint C(byte side, boolean strong) { return PortConstraint.create(side, strong); }
}
