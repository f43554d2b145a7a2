/*
 * Describes a label by one oriented box and the parameter of its label model. Every default method
 * reads or moves that box, so getOrientedBox must not return null for them. Size, position and
 * bounds all come from the box, and the placement accessors only forward to the preferred
 * placement.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.OrientedBox;

/**
 * A label as the labelers see it, of an edge or, in some of them, of a node: every
 * {@link LabelLayout} is one.
 */
public interface EdgeLabel {
    OrientedBox getOrientedBox();

    void setOrientedBox(OrientedBox box);

    LabelModel getLabelModel();

    Object getModelParameter();

    void setModelParameter(Object parameter);

    /** Where the label wants to be; see {@link LabelLayout#getAnchorType()}. */
    LabelLayout getPreferredPlacement();

    default double getWidth() {
        return getOrientedBox().getWidth();
    }

    default double getHeight() {
        return getOrientedBox().getHeight();
    }

    /** The label's box itself: moving it moves the label. */
    default OrientedBox getLabelBox() {
        return getOrientedBox();
    }

    /** Where the label wants to be: see {@link #getPreferredPlacement()}. */
    default LabelLayout getPlacement() {
        return getPreferredPlacement();
    }

    /**
     * The label serves as its own layout.
     */
    default EdgeLabel getLayout() {
        return this;
    }

    /** The upright bounding box of the label. */
    default dalrarel.graph.geom.RectD getBounds() {
        return getOrientedBox().getBoundingBox();
    }

    /** The left side of the label's upright bounding box. */
    default double getX() {
        // For a rotated box this is the left of the upright bounding box, not the anchor.
        return getOrientedBox().getBoundingBox().x;
    }

    default double getY() {
        return getOrientedBox().getBoundingBox().y;
    }

    /** Moves the label so that its upright bounding box starts at (x, y). */
    default void setPosition(double x, double y) {
        // Example: a bounding box at (10, 20) with setPosition(15, 10) moves the box by (5, -10),
        // and a rotated box keeps its angle.
        getOrientedBox().moveBy(x - getX(), y - getY());
    }
}
