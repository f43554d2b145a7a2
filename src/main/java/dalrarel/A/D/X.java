/*
 * Forwards comparison and sorting to NumberComparator. Java picks the overload by static types, so
 * A(1, 2.5) widens to the double version.
 */
package dalrarel.A.D;

import java.util.Comparator;
import java.util.List;

import dalrarel.graph.util.NumberComparator;

/** Comparisons and sorting under their short name; see {@link NumberComparator}. */
public final class X {
    private X() {
    }

    public static int A(int a, int b) { return NumberComparator.compare(a, b); }

    public static int A(double a, double b) { return NumberComparator.compare(a, b); }

    public static void A(List list, Comparator c) { NumberComparator.sort(list, c); }
}
