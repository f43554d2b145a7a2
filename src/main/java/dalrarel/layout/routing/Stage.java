/*
 * An implementation is given the task both before and after its layout runs.
 */
package dalrarel.layout.routing;

/**
 * A step of a task's pipeline, around the task's layout.
 */
public interface Stage {
    void preLayout(LayoutTask task);

    void postLayout(LayoutTask task);
}
