/*
 * Adds short names to the grid model: KEY and the static A reuse its key and lookup, and the
 * defaults cast this to GridModel, so only GridModel objects may implement it.
 */
package dalrarel.A.G.A;

import java.util.List;

import dalrarel.core.layout.grid.GridModel;
import dalrarel.graph.base.Graph;

/**
 * A partition grid under its short name: {@link GridModel}.
 */
public interface A {
    Object KEY = GridModel.GRID_MODEL_KEY;

    /** The graph's partition grid, or null. */
    static A A(Graph graph) {
        return GridModel.fromGraph(graph);
    }

    /** The columns, each a {@link C}. */
    default List E() {
        return ((GridModel) this).getColumns();
    }

    /** The rows, each a {@link B}. */
    default List A() {
        return ((GridModel) this).getRows();
    }
}
