/*
 * Forwards to DataProviderFactory.createDataMap, so the map it returns is a HashedDataMap.
 */
package dalrarel.graph.util;

import dalrarel.graph.base.DataMap;

/**
 * Creates data maps.
 */
public final class Maps {
    private Maps() {
    }

    public static DataMap createHashedDataMap() {
        return DataProviderFactory.createDataMap();
    }
}
