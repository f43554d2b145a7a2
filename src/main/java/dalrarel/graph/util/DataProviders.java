/*
 * Builds anonymous ObjectDataProvider subclasses. One is a constant provider that answers the same
 * value for every holder, with wrap as its other name. The other is a negating provider that flips
 * the wrapped provider's getBool.
 */
package dalrarel.graph.util;

/**
 * Makes and wraps data providers.
 */
public final class DataProviders {
    private DataProviders() {
    }

    /** A provider that gives the value for every data holder. */
    public static dalrarel.graph.base.DataProvider createConstantDataProvider(final Object value) {
        return new ObjectDataProvider() {
            public Object get(Object dataHolder) {
                return value;
            }
        };
    }

    public static dalrarel.graph.base.DataProvider wrap(Object value) {
        return createConstantDataProvider(value);
    }

    /** A provider whose bool is the provider's negated. */
    public static dalrarel.graph.base.DataProvider negate(final dalrarel.graph.base.DataProvider provider) {
        return new ObjectDataProvider() {
            public boolean getBool(Object dataHolder) {
                // Only getBool is overridden here; the other reads come from ObjectDataProvider.
                return !provider.getBool(dataHolder);
            }
        };
    }
}
