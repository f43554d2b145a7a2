/*
 * A run goes beginPipeline, runPreStages, the layout, runPostStages, endPipeline. The stage list
 * is copied at begin, so adding or removing stages during a run only affects the next run. A stage
 * that throws sets the fatal flag, and its exception propagates out of run.
 */
package dalrarel.layout.routing;

import java.util.ArrayList;
import java.util.List;

/**
 * The stages of a task's pipeline. They run in the order they were added before the layout and
 * in the reverse order after it. A stage that throws is a fatal error of the pipeline; the task
 * records it and does not throw it on.
 */
public class StageRunner {
    private final LayoutTask task;
    private final List stages = new ArrayList();
    /** The stages of the run under way, taken when it began. */
    private Stage[] running = new Stage[0];
    private final List errors = new ArrayList();
    private boolean fatal;

    public StageRunner(LayoutTask task) {
        this.task = task;
    }

    public void add(Stage stage) {
        stages.add(stage);
    }

    public void remove(Stage stage) {
        stages.remove(stage);
    }

    public Stage[] toArray() {
        return (Stage[]) stages.toArray(new Stage[0]);
    }

    /** Takes the stages for this run and forgets the errors of the last one. */
    public void beginPipeline() {
        // The copy keeps add and remove calls made during a run from changing which stages run or
        // their order.
        running = toArray();
        // Errors and the fatal flag are reset only here, so they describe the current run until
        // the next begin.
        errors.clear();
        fatal = false;
    }

    public void runPreStages() {
        for (int i = 0; i < running.length; i++) {
            run(running[i], true);
        }
    }

    public void runPostStages() {
        // Reverse order runs the first stage's post step last, so each stage wraps the ones added
        // after it.
        for (int i = running.length - 1; i >= 0; i--) {
            run(running[i], false);
        }
    }

    public void endPipeline() {
        running = new Stage[0];
    }

    public void recordError(Throwable error) {
        errors.add(error);
    }

    public boolean hasFatalError() {
        return fatal;
    }

    private void run(Stage stage, boolean pre) {
        try {
            if (pre) {
                stage.preLayout(task);
            } else {
                stage.postLayout(task);
            }
        } catch (RuntimeException | Error e) {
            // The flag is set before rethrowing, so hasFatalError stays true until the next
            // beginPipeline; the stages after this one in the loop do not run.
            fatal = true;
            throw e;
        }
    }
}
