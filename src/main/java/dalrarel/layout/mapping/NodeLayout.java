/*
 * Read and write access to a node's box; x and y are the upper left corner, not the center.
 */
package dalrarel.layout.mapping;

/**
 * The box of a node: its upper left corner and its size.
 */
public interface NodeLayout extends dalrarel.A.G.s {
    double getX();

    double getY();

    double getWidth();

    double getHeight();

    void setLocation(double x, double y);

    void setSize(double width, double height);
}
