package dalrarel.layout.routing;

import java.util.MissingResourceException;

import javax.swing.SwingUtilities;

import dalrarel.graph.util.PropertyMap;
import dalrarel.layout.option.OptionHandler;
import dalrarel.layout.option.ResourceLoader;
import dalrarel.layout.selection.FittableView;
import dalrarel.selection.Graph2DView;
import dalrarel.layout.selection.View;

/**
 * A task which performs layout on a graph context. Tasks can be executed
 * synchronously via {@link #runSynchronously} or on a separate thread via
 * {@link #runAsynchronously}.
 * <p>
 * Layout tasks may maintain a user-configurable {@link OptionHandler}.
 * Additionally, tasks can be classified and described with an optional
 * group and description string.
 * <p>
 * The layout itself is performed by {@link #doLayout}, surrounded by the
 * {@link Stage} objects of this task's pipeline.
 */
public abstract class LayoutTask
{
    /** Task has not been started yet. */
    public static final short STATUS_IDLE = 0;
    /** Task is currently running. */
    public static final short STATUS_RUNNING = 1;
    /** Task has finished executing. */
    public static final short STATUS_FINISHED = 2;

    /**
     * Reset to STATUS_IDLE at the start of every run; after that only subclasses move it on,
     * through setStatus.
     */
    private short status;
    private String name;
    private String group;
    private String description;
    /**
     * Created once per task and never replaced, so getProperties never returns null.
     */
    private PropertyMap properties = new PropertyMap();
    private Graph2DView context;
    private OptionHandler options;
    private boolean backupEnabled;

    protected final StageRunner stages;

    /**
     * If true, {@link #runAsynchronously} also runs the pipeline on the
     * calling thread after starting the worker thread.
     */
    public static boolean forceSynchronous;

    /**
     * Creates a new task.
     * <p>
     * This convenience constructor will set an empty string for
     * {@link #getGroup group} and {@link #getDescription() Description}.
     *
     * @param name
     *            the task's human readable name.
     * @see #getName()
     */
    public LayoutTask(String name)
    {
        // Group and description become empty strings rather than null, so their getters return
        // non-null values for tasks built here.
        this(name, "", "");
    }

    /**
     * Creates a new task.
     *
     * @param name
     *            the task's human readable name.
     * @param group
     *            an arbitrary human readable string used to classify this task.
     * @param description
     *            an arbitrary human readable description of this instance.
     * @see #getName()
     * @see #getGroup()
     * @see #getDescription()
     */
    public LayoutTask(String name, String group, String description)
    {
        this.name = name;
        this.group = group;
        this.description = description;
        stages = new StageRunner(this);
        // Backup is on by default. Turning it off skips backupRealizers in both run modes. On the
        // worker thread it also skips the pre and post events.
        backupEnabled = true;
    }

    /**
     * Returns the name of this task. It is also used as the name of the
     * worker thread.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of this task.
     *
     * @see #getName()
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the group of this task.
     *
     * @return an arbitrary human readable string used to classify this task.
     */
    public String getGroup()
    {
        return group;
    }

    /**
     * Returns a human readable description of this task.
     *
     * @return an arbitrary human readable description of this instance.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @return  Returns a property map associated with this task.
     */
    protected PropertyMap getProperties()
    {
        return properties;
    }

    /**
     * Sets a new context for this task.
     * The default implementation stores the new context in a private field
     * that can be obtained by {@link #getContext}
     * @param context the new context
     */
    public void setContext(Graph2DView context)
    {
        this.context = context;
    }

    /**
     * Returns the context to which this task applies.
     */
    protected Graph2DView getContext()
    {
        return context;
    }

    /**
     * Adds a stage to the layout pipeline.
     * @param stage the stage to add.
     */
    public void addStage(Stage stage)
    {
        stages.add(stage);
    }

    /**
     * Removes the given stage from the layout pipeline.
     * @param stage a stage previously added via {@link #addStage}.
     */
    public void removeStage(Stage stage)
    {
        stages.remove(stage);
    }

    /**
     * Returns all stages that have been added to the layout pipeline.
     * @return a list of all stages that have been added via
     *         {@link #addStage}.
     */
    public Stage[] getStages()
    {
        return stages.toArray();
    }

    /**
     * Convenience method that returns the current view of the context to which this task applies.
     * @see Graph2DView#getCurrentView()
     * @see #getContext()
     */
    protected View getView()
    {
        // Before setContext or a run, getContext returns null and this call throws
        // NullPointerException.
        return getContext().getCurrentView();
    }

    /**
     * Convenience method that returns the current view of the context to which this task applies
     * if it is a {@link FittableView}.
     * @see #getView
     * @see #fitViewToContent
     */
    protected FittableView getFittableView()
    {
        final View view = getContext().getCurrentView();
        // Returns null instead of throwing when the view is not fittable; callers must check.
        return view instanceof FittableView ? (FittableView) view : null;
    }

    /**
     * Convenience method that {@link FittableView#fitContent fits} the content of the current view
     * to the available drawing area. The method does nothing, if the current view is no {@link FittableView}.
     * @see #getFittableView()
     */
    protected void fitViewToContent()
    {
        final View view = getContext().getCurrentView();
        if (view instanceof FittableView) {
            ((FittableView)view).fitContent();
        }
    }

    /**
     * Returns this task's options, creating them via {@link #createOptions} on first access.
     * If resources have not been loaded yet, as evidenced by an uninitialized
     * {@link OptionHandler#getResourceLoader()}, {@link #loadResources} is called.
     *
     * @return the options, or <code>null</code> if {@link #createOptions} returned <code>null</code>.
     * @see #createOptions()
     * @see #setOptions(OptionHandler)
     * @see #loadResources(OptionHandler)
     */
    public OptionHandler getOptions()
    {
        // Created lazily on first access. If createOptions returns null, it is called again on
        // every later access.
        if (options == null) {
            options = createOptions();
        }
        // Also covers a handler passed to setOptions. If no class in the hierarchy has resources,
        // the handler keeps no loader and the lookup repeats on every call.
        if (options != null && options.getResourceLoader() == null) {
            loadResources(options);
        }
        return options;
    }

    /**
     * Loads resources for the given option handler.
     * By default, this method loads resources with a {@link ResourceLoader},
     * using the class name of this task or, if no resources are found for it,
     * of the nearest of its {@link Class#getSuperclass() superclasses} that has some.
     * @param handler the option handler to load the resources for.
     * @see OptionHandler#getResourceLoader()
     * @see OptionHandler#setResourceLoader(ResourceLoader)
     */
    protected void loadResources(OptionHandler handler)
    {
        final ResourceLoader rl = new ResourceLoader();
        // Walks from the runtime class up through its superclasses, and the first name that loads
        // wins. For a subclass of ChannelEdgeRouter with no resources of its own,
        // "dalrarel.layout.routing.ChannelEdgeRouter" is tried next.
        for (Class c = getClass(); ; ) {
            try {
                rl.load(c.getName());
                // The loader is attached only after a successful load, so the handler never
                // receives an unloaded loader.
                handler.setResourceLoader(rl);
                break;
            } catch (MissingResourceException mre) {
                c = c.getSuperclass();
                if (c != null) {
                    continue;
                }
            }
            // Reached when a load succeeded, or when the superclass chain ran out. In the second
            // case the MissingResourceException is dropped and the handler gets no loader.
            break;
        }
    }

    /**
     * Creates custom options.
     * Subclasses should return a new option handler here.
     * It will be filled with ui description items that represent this
     * task's configuration.
     * The default implementation returns <code>null</code>
     * @return a customized option handler or null, if this task has no configuration.
     */
    protected OptionHandler createOptions()
    {
        return null;
    }

    /**
     * Uses the given <code>options</code> for configuration of this task.
     * @param options a handler that represents this task's configuration.
     */
    public void setOptions(OptionHandler options)
    {
        this.options = options;
    }

    /**
     * Executes this task immediately.
     */
    public void runSynchronously(Graph2DView context)
    {
        execute(context, false);
    }

    /**
     * Executes this task on a new thread created by {@link #createThread}.
     * <p>
     * If {@link #isBackupEnabled()} is true, the worker fires the pre and post
     * events and backs up the realizers, doing so on the event dispatch thread
     * if this method was called from it.
     *
     * @param context the context for the execution of this task
     * @see #isBackupEnabled()
     * @see #setBackupEnabled
     * @see #setContext
     * @see #preLayout
     * @see #doLayout
     */
    public void runAsynchronously(Graph2DView context)
    {
        execute(context, true);
    }

    private void execute(Graph2DView context, boolean asynchronous)
    {
        final Thread worker;
        // The context must be set before the Worker is built, because the Worker captures
        // getContext() in its constructor.
        setContext(context);
        status = STATUS_IDLE;
        if (asynchronous)
        {
            // The thread check runs on the calling thread, so the worker knows whether to hop back
            // onto the event dispatch thread for events and backup.
            worker = createThread(new Worker(isBackupEnabled(), SwingUtilities.isEventDispatchThread()));
            // start execution asynchronously
            worker.start();
            // Normally the caller returns at once, and the worker alone fires the events and backs
            // up.
            if (!forceSynchronous) return;
        }
        // execute layout algorithm
        Graph2DView view = getContext();
        // The post event sits in finally, so every pre event gets a matching post event even if
        // backup or the pipeline throws. On this path both events fire whatever isBackupEnabled
        // returns.
        view.firePreEvent();
        try
        {
            if (isBackupEnabled())
            {
                view.backupRealizers();
            }
            runPipeline();
        }
        finally
        {
            view.firePostEvent();
        }
    }

    /**
     * Creates a thread for this task's {@link #runPipeline()} to run.
     * The default implementation returns a new thread named after this task
     * with minimum priority.
     *
     * @param runnable the runnable to run.
     */
    protected Thread createThread(Runnable runnable)
    {
        Thread worker = new Thread(runnable, getName());
        // Minimum priority is only a scheduling hint that lets the worker yield to other threads,
        // such as the event dispatch thread.
        worker.setPriority(Thread.MIN_PRIORITY);
        return worker;
    }

    /**
     * Returns whether this task supports cancellation.
     * The default implementation returns <code>false</code>.
     */
    public boolean isCancelable()
    {
        return false;
    }

    /**
     * Returns the current execution status of this task.
     *
     * @see #STATUS_IDLE
     * @see #STATUS_RUNNING
     * @see #STATUS_FINISHED
     */
    public short getStatus()
    {
        return status;
    }

    /**
     * Sets the status of this task. Subclasses may use this method to update
     * task into an appropriate status.
     *
     * @see #STATUS_IDLE
     * @see #STATUS_RUNNING
     * @see #STATUS_FINISHED
     */
    protected void setStatus(short status)
    {
        this.status = status;
    }

    /**
     * Executed before any stages in this pipeline have been run.
     */
    protected void preLayout()
    {
    }

    /**
     * The task's main computation.
     */
    protected abstract void doLayout();

    /**
     * Executed after all stages in this pipeline have been run.
     */
    protected void postLayout()
    {
    }

    /**
     * Runs the following pipeline:
     * <ol>
     * <li>{@link StageRunner#beginPipeline}</li>
     * <li>{@link #preLayout}</li>
     * <li>{@link StageRunner#runPreStages}</li>
     * <li>{@link #doLayout}</li>
     * <li>{@link StageRunner#runPostStages}</li>
     * <li>{@link #postLayout}</li>
     * <li>{@link StageRunner#endPipeline}</li>
     * </ol>
     */
    protected void runPipeline()
    {
        try
        {
            // Stages wrap the layout in a fixed order: begin, preLayout, pre stages, doLayout,
            // post stages, postLayout, end.
            stages.beginPipeline();
            preLayout();
            stages.runPreStages();
            doLayout();
            stages.runPostStages();
            // endPipeline still runs when postLayout throws. It is skipped when any earlier step
            // throws.
            try
            {
                postLayout();
            }
            finally
            {
                stages.endPipeline();
            }
        }
        catch (RuntimeException run)
        {
            // Runtime exceptions and errors are rethrown only while the runner reports no fatal
            // error; otherwise they are swallowed.
            if (handleError(run))
            {
                throw run;
            }
        }
        catch (Error err)
        {
            if (handleError(err))
            {
                throw err;
            }
        }
        catch (Throwable thr)
        {
            // Checked throwables are recorded and never rethrown, since runPipeline declares no
            // exceptions.
            handleError(thr);
        }
    }

    /**
     * This method will be called if an error occurs in this pipeline.
     * The throwable is passed on to {@link StageRunner#recordError}.
     *
     * @param thw the encountered throwable.
     * @return <code>true</code> if a runtime exception or error should be re-thrown,
     *         i.e. if {@link StageRunner#hasFatalError()} returns <code>false</code>.
     * @see StageRunner#recordError
     * @see StageRunner#hasFatalError()
     */
    protected boolean handleError(Throwable thw)
    {
        // Recorded before deciding, so the runner holds the throwable whether or not it is
        // rethrown.
        stages.recordError(thw);
        return !stages.hasFatalError();
    }

    /**
     * @see #setBackupEnabled
     */
    public boolean isBackupEnabled()
    {
        return backupEnabled;
    }

    /**
     * Specifies whether realizers are backed up before the pipeline is run.
     * @param backupEnabled if this parameter is <code>true</code>
     * the realizers are backed up before the pipeline is run.
     * The default state is <code>true</code>.
     */
    public void setBackupEnabled(boolean backupEnabled)
    {
         this.backupEnabled = backupEnabled;
    }


    /**
     * Runs the pipeline on the worker thread and fires the events around it, on the event dispatch
     * thread when the task was started from there.
     */
    class Worker implements Runnable
    {
        private final boolean backup;
        private final boolean onEventDispatch;
        private final Graph2DView context;

        public Worker(boolean backup, boolean onEventDispatch)
        {
            this.backup = backup;
            this.onEventDispatch = onEventDispatch;
            // Captured at construction, so a later setContext on the task does not redirect a
            // running worker.
            this.context = getContext();
        }

        public void run()
        {
          boolean bm = LayoutTask.forceSynchronous;
            // back up the realizers before running the pipeline
            if (backup)
            {
                boolean handled = false;
                if (onEventDispatch)
                {
                    try
                    {
                        // invokeAndWait blocks the worker until the pre event and backup have run
                        // on the event dispatch thread, so the pipeline starts only after both.
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                context.firePreEvent();
                                context.backupRealizers();
                            }
                        });
                        handled = true;
                    }
                    catch (Exception e)
                    {
                        handled = !bm;
                    }
                }
                if (!handled)
                {
                    context.firePreEvent();
                    context.backupRealizers();
                }
            }
            try
            {
                // The pipeline itself always runs on the worker thread, never on the event
                // dispatch thread.
                runPipeline();
            }
            finally
            {
                // The post event mirrors the pre event: with backup disabled, the worker fires
                // neither.
                if (backup)
                {
                    boolean handled = false;
                    if (onEventDispatch)
                    {
                        try
                        {
                            SwingUtilities.invokeAndWait(new Runnable()
                            {
                                public void run()
                                {
                                    context.firePostEvent();
                                }
                            });
                            handled = true;
                        }
                        catch (Exception e)
                        {
                            handled = !bm;
                        }
                    }
                    if (!handled)
                    {
                        context.firePostEvent();
                    }
                }
            }
        }
    }
}
