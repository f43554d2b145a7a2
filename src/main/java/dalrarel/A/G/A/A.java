package dalrarel.A.G.A;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;

/**
 * A partition grid: columns and rows that a layout places the nodes in. A graph carries one as
 * the value of its provider under {@link #KEY}.
 */
public class A {
    public static final Object KEY = "dalrarel.A.G.A.A.KEY";

    private final List columns = new ArrayList();
    private final List rows = new ArrayList();

    /** The graph's partition grid, or null. */
    public static A A(Graph graph) {
        final DataProvider grid = graph.getDataProvider(KEY);
        return grid != null ? (A) grid.get(null) : null;
    }

    /** The columns, each a {@link C}. */
    public List E() {
        return columns;
    }

    /** The rows, each a {@link B}. */
    public List A() {
        return rows;
    }
}
