/*
 * Collects f1's parent chain, then climbs from f2 to the first face that is in it; chains that
 * never meet give null. Example: f2 inside f1 gives f1.
 */
package dalrarel.A.G.C.A.A;

import java.util.HashSet;
import java.util.Set;

/** Face tools. */
public final class B {
    private B() {
    }

    /** The innermost face that holds both faces, each face holding itself. */
    public static J D(J f1, J f2) {
        final Set around = new HashSet();
        for (J f = f1; f != null; f = f.C()) {
            around.add(f);
        }
        J f = f2;
        while (f != null && !around.contains(f)) {
            f = f.C();
        }
        return f;
    }
}
