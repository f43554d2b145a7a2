/*
 * Column positions are read and written through a cast; any implementer that is not a GridColumn
 * throws ClassCastException.
 */
package dalrarel.A.G.A;

import dalrarel.core.layout.grid.GridColumn;

/** A column of a partition grid under its short name: {@link GridColumn}; C and G read and set its x. */
public interface C {
    default double C() {
        return ((GridColumn) this).getPosition();
    }

    default void G(double origin) {
        ((GridColumn) this).setPosition(origin);
    }
}
