/*
 * Adds setters for each value kind, keyed by the data holder, to a provider that can also be read.
 */
package dalrarel.graph.base;

/**
 * A data provider whose values can be set.
 */
public interface WritableDataProvider extends IntDataProvider, DataAcceptor {
    void set(Object dataHolder, Object value);

    void setInt(Object dataHolder, int value);

    void setDouble(Object dataHolder, double value);

    void setBool(Object dataHolder, boolean value);
}
