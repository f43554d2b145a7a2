/*
 * Shared state of ring items: place (layer, index), tree links, extra links, and sector angles
 * that the layout fills in and the routers read through getCenterAngle. Fields are package-visible
 * and written directly, for example by SectorLayouter. reset clears only the angular state and the
 * demand.
 */
package dalrarel.radial;

import java.util.Comparator;

import dalrarel.graph.base.EdgeChain;

/**
 * A node or an edge bend on one ring of the radial layout. The items form a tree from the center
 * outwards (parent, children); each gets a sector of its parent's, from startAngle over angle
 * (radians). Items joined along an edge outside that tree are linked.
 */
abstract class LayerItem
{
    /**
     * Compares by index only, so sorting orders children by their place on their ring.
     */
    private static final Comparator BY_INDEX = new Comparator() {

        public int compare(Object obj, Object obj1)
        {
            return Integer.compare(((LayerItem)obj).index, ((LayerItem)obj1).index);
        }

    };
    /** The ring. */
    int layer;
    /** The place on the ring. */
    int index;
    /** The room the item needs on its ring, as arc length. */
    double size;
    /**
     * Null for the root. BendItem.updateAngle reads it without a check, so every bend must have a
     * parent before its angle is updated.
     */
    LayerItem parent;
    final EdgeChain children = new EdgeChain();
    final EdgeChain links = new EdgeChain();
    double startAngle;
    /**
     * The sector width; 0 also marks an item without a sector, which BendItem tests for.
     */
    double angle;
    double minAngle;
    double maxAngle;
    /** The arc length the children need on the next ring. */
    double demand;

    void addChild(LayerItem item)
    {
        children.add(item);
    }

    /** Records an item joined to this one along an edge, outside the tree. */
    void link(LayerItem item)
    {
        links.add(item);
    }

    boolean hasChildren()
    {
        return !children.isEmpty();
    }

    /** Orders the children by their places on their ring. */
    void sortChildren()
    {
        children.sort(BY_INDEX);
    }

    /** Forgets the sector and the demand. */
    void reset()
    {
        // The tree, links, ring and place are kept, so the same items can be laid out again.
        startAngle = angle = minAngle = maxAngle = demand = 0.0D;
    }

    double getCenterAngle()
    {
        // A startAngle of 1.0 with an angle of 0.5 gives a center of 1.25.
        return startAngle + angle / 2D;
    }
}
