// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A cell of the router: one grid line, vertical or horizontal, with the lists the router keeps
 * on it under the keys of {@link G}.
 */
public class M {
    final boolean vertical;
    final double coordinate;
    final HashMap values = new HashMap();
    /** The boxes of the nodes the line runs through. */
    final List crossed = new ArrayList();

    M(boolean vertical, double coordinate) {
        this.vertical = vertical;
        this.coordinate = coordinate;
    }

    /** The value under the key, or null. */
    public Object A(Object key) {
        return values.get(key);
    }
}
