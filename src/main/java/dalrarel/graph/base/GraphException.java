/*
 * Serves as the unchecked base of the package's graph and layout errors, with or without a
 * message.
 */
package dalrarel.graph.base;

/**
 * Thrown when a graph does not have the structure an operation needs.
 */
public class GraphException extends RuntimeException {
    public GraphException() {
    }

    public GraphException(String message) {
        super(message);
    }
}
