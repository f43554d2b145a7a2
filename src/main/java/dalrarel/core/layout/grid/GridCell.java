/*
 * Represents a cell as deduplicated lists of rows and columns plus a composite flag, and answers
 * the CellGroup methods by forwarding to its own. Plain cells come from GridModel.cellOf with one
 * row and one column, composite ones from spanningCell. Equality and hashing treat the lists as
 * sets, so their order does not matter.
 */
package dalrarel.core.layout.grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import dalrarel.graph.layout.grid.CellGroup;

/**
 * The place of a node in a partition grid: one row and one column, or, for a composite cell, every
 * pair of the rows and columns it spans. Two cells are equal when they are of the same kind and
 * span the same rows and columns.
 */
public class GridCell implements CellGroup, CellId {
    private final List rows;
    private final List columns;
    private final boolean composite;

    GridCell(Collection rows, Collection columns, boolean composite) {
        // Duplicates are dropped and first-seen order is kept, so getRow and getColumn give the
        // first distinct track; an empty collection leaves them throwing
        // IndexOutOfBoundsException.
        this.rows = new ArrayList(new LinkedHashSet(rows));
        this.columns = new ArrayList(new LinkedHashSet(columns));
        this.composite = composite;
    }

    /** The row, or the first row a composite cell spans. */
    public GridRow getRow() {
        return (GridRow) rows.get(0);
    }

    /** The column, or the first column a composite cell spans. */
    public GridColumn getColumn() {
        return (GridColumn) columns.get(0);
    }

    public boolean isComposite() {
        return composite;
    }

    /** Each pair of a spanned row and column, as a {@link Slot}. */
    public Collection slots() {
        final List slots = new ArrayList();
        // Row-major: 2 rows and 3 columns give six slots, all of the first row before the second,
        // and each call makes new Slot objects.
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns.size(); c++) {
                slots.add(new Slot((GridRow) rows.get(r), (GridColumn) columns.get(c)));
            }
        }
        return slots;
    }

    public boolean equals(Object o) {
        if (!(o instanceof GridCell)) {
            return false;
        }
        final GridCell cell = (GridCell) o;
        // Rows {r1, r2} equal {r2, r1}, but a composite cell never equals a plain one with the
        // same single row and column.
        return composite == cell.composite && new HashSet(rows).equals(new HashSet(cell.rows))
                && new HashSet(columns).equals(new HashSet(cell.columns));
    }

    public int hashCode() {
        // Hashes the same sets equals compares, so equal cells hash alike; leaving the flag out
        // only lets a plain and a composite cell of the same tracks share a hash.
        return 31 * new HashSet(rows).hashCode() + new HashSet(columns).hashCode();
    }

    public boolean isGroup() { return isComposite(); }

    public GridRow row() { return getRow(); }

    public GridColumn column() { return getColumn(); }

    public Collection members() { return slots(); }

    /** One row and one column of a cell. */
    public static class Slot implements CellGroup.Member {
        private final GridRow row;
        private final GridColumn column;

        Slot(GridRow row, GridColumn column) {
            this.row = row;
            this.column = column;
        }

        public GridRow getRow() {
            return row;
        }

        public GridColumn getColumn() {
            return column;
        }

        public GridRow row() { return getRow(); }

        public GridColumn column() { return getColumn(); }
    }
}
