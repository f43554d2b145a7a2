/*
 * Holds rows and columns in two lists filled once by the constructor, makes cells on demand and
 * can raise track minimums to fit the nodes. The graph is the lookup key for the grid provider and
 * each node the key for the cell provider, so both must be registered on the graph before
 * fromGraph or adjust finds anything. Short aliases at the end forward to the named getters.
 */
package dalrarel.core.layout.grid;

import java.util.Collection;
import java.util.Collections;

import dalrarel.graph.base.CellList;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.NodeCursor;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * A partition grid: rows and columns, indexed from 0, that a layout places the nodes in. A graph
 * carries its grid as the value of the provider under {@link #GRID_MODEL_KEY} and each node's
 * {@link GridCell} under {@link #CELL_KEY}. A layouter that honours the grid writes the position
 * and size of every row and column.
 */
public class GridModel implements CellGrid, dalrarel.A.G.A.A {
    /**
     * Plain strings spelled after this class and field; providers are looked up by them.
     */
    public static final Object GRID_MODEL_KEY = "dalrarel.core.layout.grid.GridModel.GRID_MODEL_KEY";
    public static final Object CELL_KEY = "dalrarel.core.layout.grid.GridModel.CELL_KEY";

    private final CellList rows = new CellList();
    private final CellList columns = new CellList();
    private boolean columnsAdjustEnabled;
    private boolean rowsAdjustEnabled;

    /**
     * Each track gets its list position as index, so getRow(i).getIndex() is i; zero or negative
     * counts give no tracks.
     */
    public GridModel(int rowCount, int columnCount) {
        for (int i = 0; i < rowCount; i++) {
            rows.add(new GridRow(i));
        }
        for (int i = 0; i < columnCount; i++) {
            columns.add(new GridColumn(i));
        }
    }

    /** The graph's grid, or null. */
    public static GridModel fromGraph(Graph graph) {
        final DataProvider grid = graph.getDataProvider(GRID_MODEL_KEY);
        // The provider is asked with the graph itself as key, and its value is cast to GridModel.
        return grid != null ? (GridModel) grid.get(graph) : null;
    }

    public CellList getColumns() {
        return columns;
    }

    public CellList getRows() {
        return rows;
    }

    public GridColumn getColumn(int index) {
        return (GridColumn) columns.get(index);
    }

    public GridRow getRow(int index) {
        return (GridRow) rows.get(index);
    }

    /** The plain cell of the row and column. */
    public GridCell cellOf(GridRow row, GridColumn column) {
        // A new object each call, yet equal to any other plain cell of the same row and column.
        return new GridCell(Collections.singleton(row), Collections.singleton(column), false);
    }

    /** The composite cell that spans every pair of the rows and columns. */
    public GridCell spanningCell(Collection rows, Collection columns) {
        // Always composite, even for one row and one column, so it never equals the plain cell of
        // that pair.
        return new GridCell(rows, columns, true);
    }

    /** Whether the stages fit the columns to the nodes before a layout; nothing turns it on. */
    public boolean isColumnsAdjustEnabled() {
        return columnsAdjustEnabled;
    }

    /** Whether the stages fit the rows to the nodes before a layout; nothing turns it on. */
    public boolean isRowsAdjustEnabled() {
        return rowsAdjustEnabled;
    }

    public void columnsAdjust(LayoutGraph graph) {
        adjust(graph, true);
    }

    public void rowsAdjust(LayoutGraph graph) {
        adjust(graph, false);
    }

    /**
     * Raises the minimum size of each column (or row) to the widest (or tallest) node in a plain
     * cell of it, insets added.
     */
    private static void adjust(LayoutGraph graph, boolean columns) {
        // Without a cell provider no node has a cell and no track changes.
        final DataProvider cells = graph.getDataProvider(CELL_KEY);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final GridCell cell = cells != null ? (GridCell) cells.get(nc.node()) : null;
            // Composite cells are skipped, as they span several tracks, and so are nodes without a
            // cell.
            if (cell != null && !cell.isComposite()) {
                final GridColumn c = cell.getColumn();
                final GridRow r = cell.getRow();
                // The cast gives both branches the common type GridTrack.
                final GridTrack track = columns ? (GridTrack) c : r;
                // Only raises: column insets 5 and 5 and a node 40 wide lift a minimum of 30 to 50
                // but leave one of 60, so repeated calls never shrink a track.
                track.setMinSize(Math.max(track.getMinSize(), columns
                        ? c.getLeftInset() + graph.getWidth(nc.node()) + c.getRightInset()
                        : r.getTopInset() + graph.getHeight(nc.node()) + r.getBottomInset()));
            }
        }
    }

    public CellList columns() { return getColumns(); }

    public CellList rows() { return getRows(); }

    public GridColumn column(int index) { return getColumn(index); }

    public GridRow row(int index) { return getRow(index); }

    /**
     * Builds a plain cell from indices through getRow and getColumn.
     */
    public GridCell cell(int row, int column) { return cellOf(getRow(row), getColumn(column)); }
}
