/*
 * Wraps a node layout to answer its width and height, reading them from the layout on every call.
 */
package dalrarel.layout.tree;

import dalrarel.layout.mapping.NodeLayout;

/**
 * The size of a node whose ports are placed; the placer's port side comes along but is not read.
 */
class PortNodeInfo {
    private final NodeLayout layout;

    PortNodeInfo(int portSide, NodeLayout layout) {
        this.layout = layout;
    }

    double getWidth() {
        return layout.getWidth();
    }

    double getHeight() {
        return layout.getHeight();
    }
}
