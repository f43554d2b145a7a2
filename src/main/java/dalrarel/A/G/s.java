/*
 * Declares the read and write accessors for a node's position and size as doubles.
 */
package dalrarel.A.G;

/** A node layout under its short name; see {@link dalrarel.layout.mapping.NodeLayout}. */
public interface s {
    double getX();

    double getY();

    double getWidth();

    double getHeight();

    void setLocation(double x, double y);

    void setSize(double width, double height);
}
