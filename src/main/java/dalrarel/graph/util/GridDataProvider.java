package dalrarel.graph.util;

import dalrarel.graph.base.DataProvider;

/**
 * Registers a partition grid on a graph: a provider that gives the grid for every key.
 */
public final class GridDataProvider {
    private GridDataProvider() {
    }

    /**
     * Wraps the grid in a constant provider, so every lookup under the provider's key returns that
     * same grid.
     */
    public static DataProvider create(Object grid) {
        return DataProviders.createConstantDataProvider(grid);
    }
}
