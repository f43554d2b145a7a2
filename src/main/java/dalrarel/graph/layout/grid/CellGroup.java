/*
 * Declares the view of a grid cell that the partition layouter reads: the row and column it sits
 * in, whether it is composite, and the rows and columns it spans.
 */
package dalrarel.graph.layout.grid;

import java.util.Collection;

/**
 * A grid cell under the names the partition layouter uses: {@link dalrarel.core.layout.grid.GridCell}.
 */
public interface CellGroup {
    Row getRow();

    Column getColumn();

    boolean isComposite();

    /** Each row and column the cell spans, as a {@link Member}. */
    Collection members();

    /** One row and one column of a cell. */
    interface Member {
        Row getRow();

        Column getColumn();
    }
}
