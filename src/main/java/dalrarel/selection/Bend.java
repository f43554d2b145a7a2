/*
 * Holds mutable coordinates that EdgeRealizer changes in place through setPoint. The constructor
 * is package-private, so only this package makes bends.
 */
package dalrarel.selection;

/**
 * A bend of an edge in a view; an item of its own, so it can be selected.
 */
public class Bend {
    double x;
    double y;

    Bend(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
