/*
 * A cell seen only as its row and column; GridCell implements it.
 */
package dalrarel.core.layout.grid;

/**
 * A grid cell under the name the compaction uses: {@link GridCell}.
 */
public interface CellId {
    GridRow getRow();

    GridColumn getColumn();
}
