/*
 * Wraps a comparator in a ConstantDataProvider, so every data holder the provider is asked about
 * yields that same comparator.
 */
package dalrarel.graph.util;

import java.util.Comparator;

import dalrarel.graph.base.DataProvider;

/**
 * A provider that gives one comparator for every data holder.
 */
public final class ComparatorDataProvider {
    private ComparatorDataProvider() {
    }

    public static DataProvider create(Comparator comparator) {
        return ConstantDataProvider.of(comparator);
    }
}
