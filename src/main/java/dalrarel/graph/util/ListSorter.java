/*
 * Sorts through Collections.sort, which is stable and uses the elements' natural order when the
 * comparator is null.
 */
package dalrarel.graph.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts lists.
 */
public final class ListSorter {
    private ListSorter() {
    }

    /** Sorts the list stably by the comparator. */
    public static void sort(List list, Comparator c) {
        Collections.sort(list, c);
    }
}
