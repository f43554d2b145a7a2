/*
 * Calls a visitor for every unordered pair of list positions, through a nested loop over an array
 * snapshot.
 */
package dalrarel.graph.geom;

import java.util.List;

/**
 * Visits pairs of list elements.
 */
public final class PairUtil {
    private PairUtil() {
    }

    /** Is shown each pair of elements. */
    public interface PairVisitor {
        void visit(Object first, Object second);
    }

    /** Shows the visitor each unordered pair of distinct positions of the list, once, in list order. */
    public static void visitPairs(List elements, PairVisitor visitor) {
        // Working on the array keeps the visit order fixed by the list as it was at the call. [a,
        // b, c] gives (a, b), (a, c), (b, c), and equal elements at two positions still form a
        // pair.
        final Object[] items = elements.toArray();
        for (int i = 0; i < items.length; i++) {
            for (int j = i + 1; j < items.length; j++) {
                visitor.visit(items[i], items[j]);
            }
        }
    }
}
