/*
 * Declares the write side of per-element data, storing one value for each holder.
 */
package dalrarel.graph.base;

/**
 * Takes a value for a data holder, such as a node or an edge.
 */
public interface DataAcceptor {
    void set(Object dataHolder, Object value);
}
