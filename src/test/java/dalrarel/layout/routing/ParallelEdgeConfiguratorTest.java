/*
 * Checks ParallelEdgeConfigurator on the shared SampleView. A run moves the second edge of each
 * parallel pair to the line distance beside its master. The scope and master options reach
 * ParallelEdgeLayouter through data providers, and after the run the caller's providers are back
 * and the configurator's own are gone. The option handler must refuse values out of range and
 * edits to an option while it is disabled.
 */
package dalrarel.layout.routing;

import static dalrarel.layout.routing.SampleView.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import dalrarel.graph.base.EdgeMap;
import dalrarel.layout.mapping.ParallelEdgeLayouter;
import dalrarel.layout.option.OptionHandler;

public class ParallelEdgeConfiguratorTest {
    // both pairs horizontal: a-b along y = 20, c-d along y = 220
    private final SampleView view = new SampleView(0, 0, 200, 0, 0, 200, 200, 200, 400, 100);
    private final ParallelEdgeConfigurator configurator = new ParallelEdgeConfigurator();

    @Test
    public void parallelPairsRunSideBySideAtTheLineDistance() {
        view.setSelected(view.a, true);
        configurator.getOptions();
        configurator.setContext(view);
        configurator.runSynchronously(view);
        // the master keeps its line, the other runs the line distance (10) beside it
        assertEquals(Arrays.asList(p(20, 20), p(220, 20)), view.path(0));
        // The master is at y 20, so the second edge sits at 20 - 10 = 10.
        assertEquals(Arrays.asList(p(20, 10), p(220, 10)), view.path(1));
        assertEquals(Arrays.asList(p(20, 220), p(220, 220)), view.path(2));
        // For c-d, the second edge sits at 220 - 10 = 210.
        assertEquals(Arrays.asList(p(20, 210), p(220, 210)), view.path(3));

        configurator.getOptions().set("LINE_DISTANCE", 6);
        configurator.runSynchronously(view);
        // With a line distance of 6 it moves to 20 - 6 = 14.
        assertEquals(Arrays.asList(p(20, 14), p(220, 14)), view.path(1));
    }

    @Test
    public void scopeAtSelectedNodesLeavesOtherPairsAndGivesBackTheProviders() {
        final EdgeMap none = view.createEdgeMap();
        // The empty map is the caller's own scope provider and must be there again after the run.
        view.addDataProvider(ParallelEdgeLayouter.SCOPE_KEY, none);
        view.setSelected(view.a, true);
        view.setSelected(view.edges[1], true);
        final OptionHandler options = configurator.getOptions();
        options.set("SCOPE", "AT_SELECTED_NODES");
        // With this option on, the selected edge 1 becomes the master instead of edge 0.
        options.set("USE_SELECTED_EDGES_AS_MASTER", Boolean.TRUE);
        configurator.runSynchronously(view);
        // the selected edge of the pair at a is its master; the pair c-d stays on one line
        assertEquals(Arrays.asList(p(20, 20), p(220, 20)), view.path(1));
        // Edge 0 now takes the shifted line, 10 above its master.
        assertEquals(Arrays.asList(p(20, 10), p(220, 10)), view.path(0));
        // c and d are not selected, so their pair is left on one shared line.
        assertEquals(view.path(2), view.path(3));
        assertSame(none, view.getDataProvider(ParallelEdgeLayouter.SCOPE_KEY));
        // The master provider exists only during the run.
        assertNull(view.getDataProvider(ParallelEdgeLayouter.MASTER_EDGE_KEY));
    }

    @Test
    public void optionsRefuseValuesOutOfRangeOrWhileDisabled() {
        final OptionHandler options = configurator.getOptions();
        // Each change is expected to throw: a line distance of 51, the scope NONE, and a join
        // distance while JOINS_ENDS is off.
        for (Object[] change : new Object[][] {{"LINE_DISTANCE", 51}, {"SCOPE", "NONE"}, {"JOIN_DISTANCE", 5}}) {
            try {
                options.set((String) change[0], change[1]);
                fail(change[0] + " took " + change[1]);
            } catch (RuntimeException expected) {
            }
        }
        // the join distance is editable while JOINS_ENDS is on
        options.set("JOINS_ENDS", Boolean.TRUE);
        options.set("JOIN_DISTANCE", 5);
    }
}
