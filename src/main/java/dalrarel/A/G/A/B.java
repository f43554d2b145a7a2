/*
 * Row positions are read and written through a cast, so an implementer that is not a GridRow
 * throws ClassCastException.
 */
package dalrarel.A.G.A;

import dalrarel.core.layout.grid.GridRow;

/** A row of a partition grid under its short name: {@link GridRow}; G and F read and set its y. */
public interface B {
    default double G() {
        return ((GridRow) this).getPosition();
    }

    default void F(double origin) {
        ((GridRow) this).setPosition(origin);
    }
}
