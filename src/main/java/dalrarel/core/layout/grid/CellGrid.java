/*
 * Its key and lookup forward to GridModel: CELL_DP_KEY is the same object as CELL_KEY, and getGrid
 * gives null for a graph without a grid.
 */
package dalrarel.core.layout.grid;

import dalrarel.graph.base.Graph;
import dalrarel.graph.base.ItemList;

/**
 * A partition grid under the name the compaction uses: {@link GridModel}.
 */
public interface CellGrid {
    Object CELL_DP_KEY = GridModel.CELL_KEY;

    static CellGrid getGrid(Graph graph) {
        return GridModel.fromGraph(graph);
    }

    ItemList getColumns();

    ItemList getRows();

    GridColumn getColumn(int index);

    GridRow getRow(int index);
}
