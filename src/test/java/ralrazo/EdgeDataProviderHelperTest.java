/*
 * Checks EdgeDataProviderHelper against a GraphBase and an OrthogonalEdgeRouter. One test marks a
 * node as selected, puts the router in mode 4 and expects the helper to switch it to mode 2 and
 * register an edge provider that marks the selected node's edges, both undone by
 * restoreDataProvider. The other test expects mode 2 with no providers to be rejected.
 */
package ralrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.GraphBase;

public class EdgeDataProviderHelperTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own empty graph,
     * router and helper.
     */
    private final GraphBase graph = new GraphBase();
    private final OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    private final EdgeDataProviderHelper helper = new EdgeDataProviderHelper(graph, router);

    @Test
    public void selectedNodesPickTheirEdgesUntilTheProviderIsRestored() {
        final Node a = graph.createNode();
        final Node b = graph.createNode();
        final Node c = graph.createNode();
        final Edge ab = graph.createEdge(a, b);
        final Edge bc = graph.createEdge(b, c);
        final NodeMap selected = graph.createNodeMap();
        selected.setBool(a, true);
        graph.addDataProvider(router.getSelectedNodesKey(), selected);
        router.setMode((byte) 4);
        helper.checkDataProviders();
        helper.copyEdgeBools();

        assertEquals(2, router.getMode());
        final DataProvider filter = graph.getDataProvider(router.getEdgeKey());
        assertTrue(filter.getBool(ab));
        // bc does not touch the selected node a, so only ab is marked.
        assertFalse(filter.getBool(bc));
        helper.restoreDataProvider();
        assertEquals(4, router.getMode());
        // The graph had no provider under the edge key before the helper ran, so restoring must
        // leave it without one.
        assertNull(graph.getDataProvider(router.getEdgeKey()));
    }

    @Test
    public void markedEdgesNeedTheirProvider() {
        router.setMode((byte) 2);
        try {
            helper.checkDataProviders();
            // Reached only if checkDataProviders returns normally instead of throwing
            // IllegalStateException.
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
