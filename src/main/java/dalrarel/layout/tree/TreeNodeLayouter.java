/*
 * Holds settings for one tree layout and applies them in doLayoutCore. That method builds a new
 * GroupPlacer and GenericTreeLayouter on every call, so a setter takes effect at the next call.
 */
package dalrarel.layout.tree;

import java.util.Comparator;

import dalrarel.layout.mapping.LayoutGraph;

/**
 * The plain layered tree layout: children in a row below their parent, the edges bent through a
 * channel halfway between, each node placed by a {@link GroupPlacer} with the root mode and
 * distances given. Root index 0 puts the ports at the node centers, any other the target port at
 * the middle of the upper side and the source ports at the middle of the lower side.
 */
class TreeNodeLayouter {
    private Comparator childComparator;
    private int rootMode;
    private double nodeDistance = 40;
    private double minNodeDistance = 20;
    private int rootIndex;

    void setChildComparator(Comparator childComparator) {
        this.childComparator = childComparator;
    }

    void setRootMode(int rootMode) {
        this.rootMode = rootMode;
    }

    void setNodeDistance(double nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    void setMinNodeDistance(double minNodeDistance) {
        this.minNodeDistance = minNodeDistance;
    }

    void setRootIndex(int rootIndex) {
        this.rootIndex = rootIndex;
    }

    void doLayoutCore(LayoutGraph graph) {
        final GroupPlacer placer = new GroupPlacer(PlacerBase.PortSide.DEFAULT, PlacerBase.PortSide.DEFAULT);
        placer.setRootMode(rootMode);
        placer.setNodeDistance(nodeDistance);
        placer.setMinNodeDistance(minNodeDistance);
        final GenericTreeLayouter layouter = new GenericTreeLayouter();
        // The placer goes in as the parent layouter, carrying the root mode and both distances.
        // The comparator goes to the layouter unchanged, and is null if it was never set.
        layouter.setParentLayouter(placer);
        layouter.setDefaultComparator(childComparator);
        // Any nonzero root index collapses to byte 1, so 1 and 7 give the same port assignment.
        layouter.setDefaultPlacer(new FixedPortAssignment((byte) (rootIndex == 0 ? 0 : 1)));
        layouter.doLayoutCore(graph);
    }
}
