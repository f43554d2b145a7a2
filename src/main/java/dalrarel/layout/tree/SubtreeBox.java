/*
 * Wraps a SubtreeShape together with the port side of the placer that made it, and forwards calls
 * to it. getShape and toShape return that same object, so every change made through the box is in
 * the shape the placer returns.
 */
package dalrarel.layout.tree;

import java.awt.geom.Rectangle2D;

import dalrarel.graph.geom.BorderLine;

/**
 * A subtree's shape as a placer builds it: segments and child boxes widen its outline, and its
 * connector is the point the edge from the parent aims at.
 */
class SubtreeBox {
    private final PlacerBase.PortSide side;
    private final GenericTreeLayouter.SubtreeShape shape;

    SubtreeBox(PlacerBase.PortSide side, GenericTreeLayouter.SubtreeShape shape) {
        this.side = side;
        this.shape = shape;
    }

    GenericTreeLayouter.SubtreeShape getShape() {
        return shape;
    }

    GenericTreeLayouter.SubtreeShape toShape() {
        return shape;
    }

    GenericTreeLayouter.SubtreeShape.Box getBox() {
        return shape.getBox();
    }

    Rectangle2D getBounds() {
        return shape.getSubtreeBounds();
    }

    BorderLine getBorderLine(int i) {
        return shape.getBorderLine(i);
    }

    double getTop() {
        return shape.getTop();
    }

    double getBottom() {
        return shape.getBottom();
    }

    double getCenterX() {
        // The middle of the outline's horizontal extent, not of the node box.
        return (shape.getLeft() + shape.getRight()) / 2;
    }

    double getCenterY() {
        return (shape.getTop() + shape.getBottom()) / 2;
    }

    /** The extent of the outline in the direction its side grows. */
    double getSize() {
        // Turns 0 and 2 grow along y, so the size is the height; turns 1 and 3 grow along x, so it
        // is the width. A 60 by 100 outline gives 100 for CENTER and 60 for TOP.
        return side.getTurn() % 2 == 0 ? shape.getBottom() - shape.getTop() : shape.getRight() - shape.getLeft();
    }

    void addChild(SubtreeBox child) {
        shape.copyBorderFrom(child.shape);
    }

    void addSegment(double x1, double y1, double x2, double y2) {
        shape.addBendSegment(x1, y1, x2, y2);
    }

    /** Makes the point the connector: the edge from the parent runs through it. */
    void setCenter(double x, double y) {
        shape.addBendPoint(x, y);
    }

    /** Takes the node's box into the outline. */
    void update() {
        final Rectangle2D r = shape.getNodeBounds();
        shape.setRectangleBorder(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    void prepare() {
        update();
    }

    /** Takes the path from the node's port through the connector into the outline. */
    void finish() {
        shape.rebuildBorderLines();
    }
}
