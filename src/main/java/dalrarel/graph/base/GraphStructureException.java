/*
 * Narrows GraphException to a graph whose shape a layout cannot handle; it is unchecked like its
 * base.
 */
package dalrarel.graph.base;

/**
 * Thrown when a graph does not have the structure a layout needs.
 */
public class GraphStructureException extends GraphException {
    public GraphStructureException() {
    }

    public GraphStructureException(String message) {
        super(message);
    }
}
