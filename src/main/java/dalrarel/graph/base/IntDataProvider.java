/*
 * Adds an int setter to a data provider, for holding int values per holder.
 */
package dalrarel.graph.base;

/**
 * A data provider that takes int values.
 */
public interface IntDataProvider extends DataProvider {
    void setInt(Object dataHolder, int value);
}
