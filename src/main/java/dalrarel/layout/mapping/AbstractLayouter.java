/*
 * Builds a fresh chain of stages on every canLayout and doLayout call, so enabling or replacing a
 * stage takes effect on the next call. Each stage's core is set to the stage after it, and the
 * last stage's core is an adapter onto this layouter's own doLayoutCore and canLayoutCore. Because
 * the stage objects themselves are rewired, a stage shared between two layouters points at
 * whichever layouter built its chain last.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.List;

import dalrarel.layout.mapping.grouping.GroupNodeHider;

/**
 * The base of layouters. doLayout runs a pipeline of stages around {@link #doLayoutCore}: the
 * prepended stages, the self-loop layouter, the group node hider, the component layouter, the
 * parallel edge layouter (off by default), the
 * orientation layouter, the label layouter (off by default) and the appended stages, each when it
 * is enabled.
 */
public abstract class AbstractLayouter implements Layouter {
    /**
     * Kept in the order added; pipeline reverses them, so the stage prepended last runs outermost.
     */
    private final List prependedStages = new ArrayList();
    /**
     * Kept in the order added and used as is, so the stage appended last sits right next to the
     * core.
     */
    private final List appendedStages = new ArrayList();
    private CoreLayouterHolder groupNodeHider = new GroupNodeHider();
    private boolean groupNodeHidingEnabled = true;
    private CoreLayouterHolder orientationLayouter = new OrientationLayouter();
    private boolean orientationLayouterEnabled = true;

    /** Lays out the graph as the stages left it. */
    protected abstract void doLayoutCore(LayoutGraph graph);

    /** Whether {@link #doLayoutCore} can lay out the graph. */
    protected abstract boolean canLayoutCore(LayoutGraph graph);

    public boolean canLayout(LayoutGraph graph) {
        // Building the chain sets each stage's core, even when only the answer is wanted.
        return pipeline().canLayout(graph);
    }

    /** Runs the pipeline; an empty graph has nothing to lay out and is left as it is. */
    public void doLayout(LayoutGraph graph) {
        // Neither the stages nor the core see an empty graph.
        if (graph.isEmpty()) {
            return;
        }
        pipeline().doLayout(graph);
    }

    /** Chains the enabled stages, outermost first, with the core at the end. */
    private Layouter pipeline() {
        final List stages = new ArrayList();
        // Reversed: prepending A and then B yields B, A.
        for (int i = prependedStages.size() - 1; i >= 0; i--) {
            stages.add(prependedStages.get(i));
        }
        addStages(stages);
        stages.addAll(appendedStages);
        // The adapter calls doLayoutCore rather than doLayout, which would rebuild the pipeline
        // and recurse without end.
        Layouter next = new Layouter() {
            public boolean canLayout(LayoutGraph graph) {
                return canLayoutCore(graph);
            }

            public void doLayout(LayoutGraph graph) {
                doLayoutCore(graph);
            }
        };
        // Wires from the inside out. With the defaults, B and A prepended, and C and D appended,
        // the order is B, A, self-loop, group node hider, component, orientation, C, D, core, and
        // each stage's core is the next one in that list.
        for (int i = stages.size() - 1; i >= 0; i--) {
            final CoreLayouterHolder stage = (CoreLayouterHolder) stages.get(i);
            stage.setCoreLayouter(next);
            next = stage;
        }
        // The outermost stage, or the adapter itself when no stage is enabled.
        return next;
    }

    /** Adds the enabled standard stages, outermost first. */
    protected void addStages(List stages) {
        // This sequence fixes the relative order of the standard stages; moving a line changes
        // which stage sees the graph first.
        if (selfLoopLayouterEnabled) {
            stages.add(selfLoopLayouter);
        }
        // Here, and for the component, orientation and label stages, a null holder is skipped even
        // when its stage is enabled.
        if (groupNodeHidingEnabled && groupNodeHider != null) {
            stages.add(groupNodeHider);
        }
        if (componentLayouterEnabled && componentLayouter != null) {
            stages.add(componentLayouter);
        }
        if (parallelEdgeLayouterEnabled) {
            stages.add(parallelEdgeLayouter);
        }
        if (orientationLayouterEnabled && orientationLayouter != null) {
            stages.add(orientationLayouter);
        }
        if (labelLayouterEnabled && labelLayouter != null) {
            stages.add(labelLayouter);
        }
    }

    /** Adds a stage that runs inside all others, next to the core. */
    public void appendStage(CoreLayouterHolder stage) {
        appendedStages.add(stage);
    }

    /** Adds a stage that runs outside all others. */
    public void prependStage(CoreLayouterHolder stage) {
        prependedStages.add(stage);
    }

    public void removeStage(CoreLayouterHolder stage) {
        // Removes one occurrence from each list, so a stage added to both goes from both; standard
        // stages are not affected.
        appendedStages.remove(stage);
        prependedStages.remove(stage);
    }

    /** Switches every standard stage off, so only the core and the added stages run. */
    public void enableOnlyCore() {
        // Only the enable flags change; the stage objects stay, so switching one back on restores
        // it.
        setGroupNodeHidingEnabled(false);
        setOrientationLayouterEnabled(false);
        setParallelEdgeLayouterEnabled(false);
        setComponentLayouterEnabled(false);
        selfLoopLayouterEnabled = false;
    }

    public CoreLayouterHolder getGroupNodeHider() {
        return groupNodeHider;
    }

    public void setGroupNodeHider(CoreLayouterHolder groupNodeHider) {
        this.groupNodeHider = groupNodeHider;
    }

    public boolean isGroupNodeHidingEnabled() {
        return groupNodeHidingEnabled;
    }

    public void setGroupNodeHidingEnabled(boolean enabled) {
        groupNodeHidingEnabled = enabled;
    }

    public CoreLayouterHolder getOrientationLayouter() {
        return orientationLayouter;
    }

    public void setOrientationLayouter(CoreLayouterHolder orientationLayouter) {
        this.orientationLayouter = orientationLayouter;
    }

    public boolean isOrientationLayouterEnabled() {
        return orientationLayouterEnabled;
    }

    public void setOrientationLayouterEnabled(boolean enabled) {
        orientationLayouterEnabled = enabled;
    }

    private CoreLayouterHolder parallelEdgeLayouter = new dalrarel.A.G.IA();
    /**
     * Off by default, so this stage joins the chain only after
     * setParallelEdgeLayouterEnabled(true).
     */
    private boolean parallelEdgeLayouterEnabled;

    public CoreLayouterHolder getParallelEdgeLayouter() {
        return parallelEdgeLayouter;
    }

    public boolean isParallelEdgeLayouterEnabled() {
        return parallelEdgeLayouterEnabled;
    }

    public void setParallelEdgeLayouterEnabled(boolean enabled) {
        parallelEdgeLayouterEnabled = enabled;
    }

    private CoreLayouterHolder selfLoopLayouter = new SelfLoopLayouter();
    /**
     * On by default, like the component layouter, so both join the chain unless switched off.
     */
    private boolean selfLoopLayouterEnabled = true;
    private CoreLayouterHolder componentLayouter = new ComponentLayouter();
    private boolean componentLayouterEnabled = true;

    public CoreLayouterHolder getSelfLoopLayouter() {
        return selfLoopLayouter;
    }

    public CoreLayouterHolder getComponentLayouter() {
        return componentLayouter;
    }

    public void setComponentLayouter(CoreLayouterHolder componentLayouter) {
        this.componentLayouter = componentLayouter;
    }

    public boolean isComponentLayouterEnabled() {
        return componentLayouterEnabled;
    }

    public void setComponentLayouterEnabled(boolean enabled) {
        componentLayouterEnabled = enabled;
    }

    public void setSelfLoopLayouter(CoreLayouterHolder selfLoopLayouter) {
        this.selfLoopLayouter = selfLoopLayouter;
    }

    public boolean isSelfLoopLayouterEnabled() {
        return selfLoopLayouterEnabled;
    }

    public void setSelfLoopLayouterEnabled(boolean enabled) {
        selfLoopLayouterEnabled = enabled;
    }

    public void setParallelEdgeLayouter(CoreLayouterHolder parallelEdgeLayouter) {
        this.parallelEdgeLayouter = parallelEdgeLayouter;
    }

    /**
     * Null by default, so enabling it without setting a holder still adds nothing.
     */
    private CoreLayouterHolder labelLayouter;
    private boolean labelLayouterEnabled;

    public CoreLayouterHolder getLabelLayouter() {
        return labelLayouter;
    }

    public void setLabelLayouter(CoreLayouterHolder labelLayouter) {
        this.labelLayouter = labelLayouter;
    }

    public boolean isLabelLayouterEnabled() {
        return labelLayouterEnabled;
    }

    public void setLabelLayouterEnabled(boolean enabled) {
        labelLayouterEnabled = enabled;
    }

}
