/*
 * Declares a single yes-or-no test that callers can apply to any object.
 */
package dalrarel.graph.util;

/**
 * A test on objects.
 */
public interface ObjectPredicate {
    boolean test(Object obj);
}
