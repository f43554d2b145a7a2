/*
 * Declares width and height accessors for size types to implement.
 */
package dalrarel.graph.geom;

/**
 * A width and height; {@link Dimension2D} is the one kind.
 */
public abstract class SizeD {
    public abstract double getWidth();

    public abstract double getHeight();
}
