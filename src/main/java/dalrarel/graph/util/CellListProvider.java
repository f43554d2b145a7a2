/*
 * Wraps a grid in a constant provider from DataProviders, so every lookup under the provider's key
 * returns that same grid.
 */
package dalrarel.graph.util;

import dalrarel.graph.base.DataProvider;

/**
 * Registers a partition grid on a graph: a provider that gives the grid for every key.
 */
public final class CellListProvider {
    private CellListProvider() {
    }

    public static DataProvider wrap(Object grid) {
        return DataProviders.createConstantDataProvider(grid);
    }
}
