/*
 * Wraps Integer.compare, Double.compare and the library sorts, so code can compare and sort
 * numbers in one place.
 */
package dalrarel.graph.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Compares numbers and sorts lists.
 */
public final class NumberComparator {
    private NumberComparator() {
    }

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }

    public static int compare(double a, double b) {
        // Double.compare puts -0.0 before 0.0 and NaN after every other value, unlike the <
        // operator.
        return Double.compare(a, b);
    }

    /** Sorts the list stably by the comparator, or by natural order when it is null. */
    public static void sort(List list, Comparator c) {
        Collections.sort(list, c);
    }

    /** Sorts the array stably by the comparator, or by natural order when it is null. */
    public static void sort(Object[] array, Comparator c) {
        // Arrays.sort on objects is stable; with a null comparator the elements must be
        // Comparable.
        java.util.Arrays.sort(array, c);
    }
}
