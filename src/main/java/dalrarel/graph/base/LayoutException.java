/*
 * Narrows GraphException to a failed layout, always with a message.
 */
package dalrarel.graph.base;

/**
 * Thrown when a layout cannot be done on the graph as it is.
 */
public class LayoutException extends GraphException {
    public LayoutException(String message) {
        super(message);
    }
}
