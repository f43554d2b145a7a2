/*
 * Holds one value fixed at construction and returns it from get for any holder, null included; of
 * is a factory that calls the constructor.
 */
package dalrarel.graph.util;

/**
 * A data provider that gives the same value for every data holder.
 */
public class ConstantDataProvider extends ObjectDataProvider {
    private final Object value;

    public ConstantDataProvider(Object value) {
        this.value = value;
    }

    public static ConstantDataProvider of(Object value) {
        return new ConstantDataProvider(value);
    }

    public Object get(Object dataHolder) {
        return value;
    }
}
