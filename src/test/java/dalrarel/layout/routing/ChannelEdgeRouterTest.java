/*
 * Checks ChannelEdgeRouter on the shared SampleView. Either the scope option or a SCOPE_KEY
 * provider set by the caller picks the edges to reroute. Rerouted paths must be orthogonal with at
 * least one bend, and every other edge must keep the path it had before. The last test checks that
 * configureRouting turns the options into path finder settings.
 */
package dalrarel.layout.routing;

import static dalrarel.layout.routing.SampleView.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.option.OptionHandler;
import ralrazo.EdgeMapLayouter;
import ralrazo.LayoutKeys;

public class ChannelEdgeRouterTest {
    /**
     * The corners are a (0,0), b (200,60), c (60,200), d (260,260) and e (400,100); with 40-by-40
     * nodes, a's center is (20,20) and b's is (220,80).
     */
    private final SampleView view = new SampleView(0, 0, 200, 60, 60, 200, 260, 260, 400, 100);
    private final ChannelEdgeRouter router = new ChannelEdgeRouter();

    private List[] paths() {
        // Paths are captured in edge index order, so before[i] belongs to view.edges[i].
        final List[] paths = new List[7];
        for (int i = 0; i < 7; i++) {
            paths[i] = view.path(i);
        }
        return paths;
    }

    private static void assertOrthogonal(List path) {
        // More than two points means the path has at least one bend.
        assertTrue(path.size() > 2);
        for (int i = 1; i < path.size(); i++) {
            final PointD p = (PointD) path.get(i - 1), q = (PointD) path.get(i);
            assertTrue(path.toString(), p.x == q.x || p.y == q.y);
        }
    }

    @Test
    public void routesTheEdgesAtSelectedNodesOrthogonally() {
        final List[] before = paths();
        // With a selected, the edges at selected nodes are 0, 1 and 4; the other four must not
        // change.
        view.setSelected(view.a, true);
        router.getOptions().set("SCOPE", "SCOPE_AT_SELECTED_NODES");
        router.runSynchronously(view);

        // a-b twice and a-c: out of a to the east, turning in the middle of the gap
        assertEquals(Arrays.asList(p(20, 20), p(120, 20), p(120, 80), p(220, 80)), view.path(0));
        // Both a-b edges get the very same path; the router does not spread them apart.
        assertEquals(view.path(0), view.path(1));
        // x 50 is the middle of the gap between a's right side at 40 and c's left side at 60, just
        // as 120 is the middle between 40 and b's left side at 200.
        assertEquals(Arrays.asList(p(20, 20), p(50, 20), p(50, 220), p(80, 220)), view.path(4));
        for (int i : new int[] {0, 1, 4}) {
            assertOrthogonal(view.path(i));
        }
        for (int i : new int[] {2, 3, 5, 6}) {
            assertEquals(before[i], view.path(i));
        }
        // the temporary scope provider is gone
        assertNull(view.getDataProvider(LayoutKeys.SCOPE_KEY));
    }

    @Test
    public void scopeOfSelectedEdgesOrAProviderOfTheCallerLeavesTheOthersAlone() {
        final List[] before = paths();
        view.setSelected(view.a, true);
        // a is still selected, but with a selected-edges scope only edge 6, d-e, is rerouted.
        view.setSelected(view.edges[6], true);
        router.getOptions().set("SCOPE", "SCOPE_SELECTED_EDGES");
        router.runSynchronously(view);
        assertOrthogonal(view.path(6));
        for (int i = 0; i < 6; i++) {
            assertEquals(before[i], view.path(i));
        }

        // a provider already there wins over the scope option and stays
        final EdgeMap scope = view.createEdgeMap();
        // Only edge 5, b-e, is in the caller's scope.
        scope.setBool(view.edges[5], true);
        view.addDataProvider(LayoutKeys.SCOPE_KEY, scope);
        // The option asks for all edges, yet edge 4 keeps its path, so the provider decides.
        router.getOptions().set("SCOPE", "SCOPE_ALL_EDGES");
        router.runSynchronously(view);
        assertOrthogonal(view.path(5));
        assertEquals(before[4], view.path(4));
        // The router does not remove or replace a provider that the caller registered.
        assertSame(scope, view.getDataProvider(LayoutKeys.SCOPE_KEY));
    }

    @Test
    public void optionsChooseAndConfigureThePathFinder() {
        final OptionHandler options = router.getOptions();
        // configureRouting stores the layouter it sets up in keys, and the assertions read it back
        // from there.
        final LayoutKeys keys = new LayoutKeys();
        options.set("MINIMUM_DISTANCE", 12.7);
        options.set("BEND_COST_FACTOR", 3.0);
        router.configureRouting(keys, options);
        // The same layouter object is read through two types, once for the bend cost and once for
        // the distance.
        assertEquals(3.0, ((EdgeMapLayouter) keys.getLayouter()).getBendCostFactor(), 0);
        assertEquals(12.7, ((LayoutKeys) keys.getLayouter()).getMinimumDistance(), 0);

        options.set("PATHFINDER", "ORTHOGONAL_SHORTESTPATH_PATH_FINDER");
        router.configureRouting(keys, options);
        // the grid path finder takes whole distances
        assertEquals(LayoutKeys.GridLayouter.class, keys.getLayouter().getClass());
        // 12.7 becomes 12, not 13, so the fraction is cut off rather than rounded.
        assertEquals(12, ((LayoutKeys) keys.getLayouter()).getMinimumDistance(), 0);
    }
}
