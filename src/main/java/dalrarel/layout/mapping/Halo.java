/*
 * Clear space around an item, held as insets given in top, left, bottom, right order.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.DoubleInsets;

/**
 * The free space kept around an item on its four sides.
 */
public class Halo extends DoubleInsets {
    public Halo(double top, double left, double bottom, double right) {
        super(top, left, bottom, right);
    }
}
