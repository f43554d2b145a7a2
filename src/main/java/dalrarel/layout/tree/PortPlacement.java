/*
 * A holder for port builders; its private constructor keeps it from being instantiated.
 */
package dalrarel.layout.tree;

import java.awt.geom.Rectangle2D;

/**
 * Builders of the ports of a subtree's outline.
 */
final class PortPlacement {
    private PortPlacement() {
    }

    /**
     * Adds ports to the sides of a node's box: a port is a stub out of the side, at an offset from
     * the side's middle, one long for an outer port and none for an inner one. Closing a side puts a
     * stub of the given length at its middle. The stubs widen the outline of the first box.
     */
    static class PortBuilder {
        private final SubtreeBox outline;
        private final SubtreeBox node;

        PortBuilder(SubtreeBox outline, SubtreeBox node) {
            this.outline = outline;
            this.node = node;
        }

        void addNorth(double offset, boolean outer) {
            // An outer port gets a stub of length 1, and an inner one a stub of length 0, a single
            // point on the side.
            stub(0, offset, outer ? 1 : 0);
        }

        void addEast(double offset, boolean outer) {
            stub(1, offset, outer ? 1 : 0);
        }

        void addSouth(double offset, boolean outer) {
            stub(2, offset, outer ? 1 : 0);
        }

        void addWest(double offset, boolean outer) {
            stub(3, offset, outer ? 1 : 0);
        }

        void closeNorth(double length) {
            // A closing stub sits at the side's middle, offset 0, with the given length instead of
            // 0 or 1.
            stub(0, 0, length);
        }

        void closeEast(double length) {
            stub(1, 0, length);
        }

        void closeSouth(double length) {
            stub(2, 0, length);
        }

        void closeWest(double length) {
            stub(3, 0, length);
        }

        /** A stub out of the side (0 north, 1 east, 2 south, 3 west). */
        private void stub(int side, double offset, double length) {
            // North and south ports move along x from the middle, east and west ports along y, and
            // the stub runs outward from the side. Example: a node box 0..40 by 0..20 with
            // addEast(5, true) adds the segment from (40, 15) to (41, 15).
            final Rectangle2D r = node.getShape().getNodeBounds();
            final double x = side % 2 == 0 ? r.getCenterX() + offset : side == 1 ? r.getMaxX() : r.getMinX();
            final double y = side % 2 == 1 ? r.getCenterY() + offset : side == 0 ? r.getMinY() : r.getMaxY();
            final double dx = side == 1 ? length : side == 3 ? -length : 0;
            final double dy = side == 2 ? length : side == 0 ? -length : 0;
            outline.addSegment(x, y, x + dx, y + dy);
        }
    }
}
