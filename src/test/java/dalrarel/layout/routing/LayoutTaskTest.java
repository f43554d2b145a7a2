/*
 * Checks the order of calls in LayoutTask for synchronous and asynchronous runs. An anonymous
 * subclass logs its layout and moves node a, and the two stages log their pre and post calls.
 * Listeners on the view log the PRE and POST graph events and the backup's change record for a.
 * Each test compares the whole log with the sequence it expects. createThread is overridden to
 * keep the worker thread so the test can join it before checking the log.
 */
package dalrarel.layout.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import dalrarel.graph.base.GraphEvent;
import dalrarel.graph.base.GraphListener;
import dalrarel.selection.RealizerChangeEvent;
import dalrarel.selection.RealizerChangeListener;

public class LayoutTaskTest {
    private final SampleView view = new SampleView(0, 0, 200, 0, 0, 200, 200, 200, 400, 100);
    private final List log = new ArrayList();
    /**
     * Reassigned on each asynchronous run.
     */
    private Thread worker;
    /**
     * When set, doLayout throws it after moving a, so the move is already done when the error
     * occurs.
     */
    private RuntimeException layoutError;

    private final LayoutTask task = new LayoutTask("task") {
        protected void doLayout() {
            // Logs true only when the task's context is the view the run was given.
            log.add("layout " + (getContext() == view));
            // Moving a away from (0,0) gives the backup a box to record.
            view.setLocation(view.a, 5, 5);
            if (layoutError != null) {
                throw layoutError;
            }
        }

        protected Thread createThread(Runnable runnable) {
            return worker = super.createThread(runnable);
        }
    };

    /** A stage that logs, and throws before the layout if it fails. */
    private Stage stage(final String name, final boolean fails) {
        return new Stage() {
            public void preLayout(LayoutTask t) {
                log.add("pre " + name);
                // The stage logs before it throws, so the log shows that it was reached.
                if (fails) {
                    throw new IllegalStateException(name);
                }
            }

            public void postLayout(LayoutTask t) {
                log.add("post " + name);
            }
        };
    }

    {
        view.addGraphListener(new GraphListener() {
            public void onGraphEvent(GraphEvent e) {
                // Only PRE and POST events are logged; other event types are ignored.
                if (e.getType() == GraphEvent.PRE_EVENT || e.getType() == GraphEvent.POST_EVENT) {
                    log.add(e.getType() == GraphEvent.PRE_EVENT ? "PRE" : "POST");
                }
            }
        });
        view.addRealizerChangeListener(new RealizerChangeListener() {
            public void onRealizerChange(RealizerChangeEvent e) {
                // the backup holds a's box from before the layout
                if (e.getTarget() == view.a) {
                    // Logs the property name and the old X, which takes the old value to be a
                    // NodeLayout.
                    log.add(e.getPropertyName() + " " + ((dalrarel.layout.mapping.NodeLayout) e.getOldValue()).getX());
                }
            }
        });
        // Stages s then t; pre calls run in this order and post calls in reverse.
        task.addStage(stage("s", false));
        task.addStage(stage("t", false));
    }

    @Test
    public void bothRunModesRunTheStagesAroundTheLayoutBetweenEventsAfterTheBackup() throws Exception {
        final List expected = Arrays.asList("PRE", "backup 0.0", "pre s", "pre t", "layout true", "post t",
                "post s", "POST");
        task.runSynchronously(view);
        assertEquals(expected, log);

        log.clear();
        // a is put back at (0,0) so the second backup logs 0.0 again.
        view.setLocation(view.a, 0, 0);
        task.runAsynchronously(view);
        // join makes the worker finish, so the log is complete before it is compared.
        worker.join();
        assertEquals(expected, log);

        // without backup the worker fires no events; the calling thread still does
        task.setBackupEnabled(false);
        log.clear();
        task.runAsynchronously(view);
        worker.join();
        // This synchronous run adds PRE and POST, but no backup entry because backup is now off.
        task.runSynchronously(view);
        assertEquals(Arrays.asList("pre s", "pre t", "layout true", "post t", "post s", "PRE", "pre s", "pre t",
                "layout true", "post t", "post s", "POST"), log);
    }

    @Test
    public void aFailingLayoutReachesTheCallerAFailingStageIsRecorded() {
        task.setBackupEnabled(false);
        // From here on, doLayout throws after it has run.
        layoutError = new IllegalArgumentException("layout");
        try {
            task.runSynchronously(view);
            fail();
        } catch (IllegalArgumentException e) {
            // The exception reaches the caller, the post calls are skipped, and POST is still
            // fired.
            assertEquals(Arrays.asList("PRE", "pre s", "pre t", "layout true", "POST"), log);
        }

        log.clear();
        // Stage u throws in preLayout, after s and t have run.
        task.addStage(stage("u", true));
        // No exception reaches the caller here, yet neither the layout nor any post call runs.
        task.runSynchronously(view);
        // stages is read directly, which the shared package allows.
        assertTrue(task.stages.hasFatalError());
        assertEquals(Arrays.asList("PRE", "pre s", "pre t", "pre u", "POST"), log);
    }
}
