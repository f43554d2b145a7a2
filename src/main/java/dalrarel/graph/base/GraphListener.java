/*
 * Declares the single callback that Graph invokes for every change it fires.
 */
package dalrarel.graph.base;

/**
 * Hears the changes of a graph.
 */
public interface GraphListener {
    void onGraphEvent(GraphEvent e);
}
