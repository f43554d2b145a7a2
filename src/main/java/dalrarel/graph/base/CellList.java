/*
 * Holds grid tracks, hands out cursors over them and can put them in descending natural order.
 */
package dalrarel.graph.base;

import java.util.Collections;

/**
 * A list of the rows or columns of a partition grid.
 */
public class CellList extends ItemList {
    public dalrarel.graph.base.CellCursor cursor() {
        return new dalrarel.graph.base.CellCursor(this);
    }

    /** Orders the elements from the greatest to the least: for grid tracks, the last index first. */
    public void normalize() {
        // Collections.reverseOrder uses each element's compareTo, so every element must be
        // Comparable; elements ordered 1, 3, 2 come out as 3, 2, 1.
        sort(Collections.reverseOrder());
    }
}
