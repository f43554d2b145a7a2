/*
 * Lets code walk a graph through plain objects: nodes and edges, the two ends of an edge, and data
 * providers looked up by key.
 */
package dalrarel.graph.base;

import java.util.Iterator;

/**
 * A graph seen through plain objects: its nodes, its edges, their ends and its data providers.
 */
public interface SourceGraph {
    Iterator nodeObjects();

    Iterator edgeObjects();

    Object getSource(Object edge);

    Object getTarget(Object edge);

    DataProvider getDataProvider(Object key);

    Object[] getDataProviderKeys();
}
