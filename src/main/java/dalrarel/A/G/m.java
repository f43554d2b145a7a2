/*
 * Declares the two boxes of a label: the library OrientedBox and a K.
 */
package dalrarel.A.G;

import dalrarel.graph.geom.OrientedBox;

/** A node label layout under its short name; see {@link dalrarel.layout.mapping.NodeLabelLayout}. */
public interface m {
    OrientedBox getOrientedBox();

    /** The box that holds the label. */
    dalrarel.A.J.K getBox();
}
