/*
 * Makes constant providers through ConstantDataProvider.of, so constant(value) answers value for
 * every data holder.
 */
package dalrarel.graph.util;

import dalrarel.graph.base.DataProvider;

/**
 * Providers that give one value for every data holder.
 */
public final class ConstantProviders {
    private ConstantProviders() {
    }

    public static DataProvider constant(Object value) {
        return ConstantDataProvider.of(value);
    }
}
