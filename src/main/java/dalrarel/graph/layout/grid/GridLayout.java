/*
 * Adapts GridModel to the names the partition layouter calls, with each method forwarding to a
 * single GridModel method. The two keys are the same objects as GridModel's own keys, so a grid
 * registered under either name is found under both.
 */
package dalrarel.graph.layout.grid;

import dalrarel.core.layout.grid.GridColumn;
import dalrarel.core.layout.grid.GridModel;
import dalrarel.core.layout.grid.GridRow;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.ObjectList;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * A partition grid under the names the partition layouter uses: {@link GridModel}.
 */
public class GridLayout extends GridModel {
    public static final Object GRID_DPKEY = GRID_MODEL_KEY;
    public static final Object CELL_GROUP_DPKEY = CELL_KEY;

    public GridLayout(int rowCount, int columnCount) {
        super(rowCount, columnCount);
    }

    /**
     * Casts whatever fromGraph finds, so a model that is not a GridLayout makes the cast throw
     * ClassCastException.
     */
    public static GridLayout find(Graph graph) { return (GridLayout) fromGraph(graph); }

    /**
     * The casts require the row and column to be GridRow and GridColumn instances.
     */
    public CellGroup createCellGroup(Row row, Column column) { return cellOf((GridRow) row, (GridColumn) column); }

    public CellGroup createCellGroup(ObjectList rows, ObjectList columns) { return spanningCell(rows, columns); }

    public boolean hasColumnGroups() { return isColumnsAdjustEnabled(); }

    public boolean hasRowGroups() { return isRowsAdjustEnabled(); }

    public void handleColumnGroups(LayoutGraph graph) { columnsAdjust(graph); }

    public void handleRowGroups(LayoutGraph graph) { rowsAdjust(graph); }
}
