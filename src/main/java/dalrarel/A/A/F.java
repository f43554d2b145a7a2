/*
 * Adds to K's reads one setter per value type, each storing a value for a data holder.
 */
package dalrarel.A.A;

/** A data map under its short name; see {@link dalrarel.graph.base.DataMap}. */
public interface F extends K {
    void set(Object dataHolder, Object value);

    void setInt(Object dataHolder, int value);

    void setDouble(Object dataHolder, double value);

    void setBool(Object dataHolder, boolean value);
}
