/*
 * Extends ObjectList with the ring radius that the routers and BendItem read, a largest half size,
 * and neighbor access that wraps around the ring.
 */
package dalrarel.radial;

import dalrarel.graph.base.ListCell;
import dalrarel.graph.base.ListNode;
import dalrarel.graph.base.ObjectList;

/**
 * One ring of the radial layout: its items (LayerItem) in their order around the ring, its
 * radius and the largest half size of its nodes.
 */
class Layer extends ObjectList
{
    /**
     * Set from outside; readers reach it through layers[item.layer], so item.layer must be a valid
     * index into the ring array.
     */
    private double radius;
    private double maxHalfSize;

    double getRadius()
    {
        return radius;
    }

    void setRadius(double d)
    {
        radius = d;
    }

    double getMaxHalfSize()
    {
        return maxHalfSize;
    }

    void setMaxHalfSize(double d)
    {
        maxHalfSize = d;
    }

    /** The next cell round the ring, the first after the last. */
    ListNode cyclicNext(ListNode cell)
    {
        // Delegates to ObjectList's cyclicSucc, which takes a ListCell, so the cell passed in must
        // be of that type.
        return cyclicSucc((ListCell)cell);
    }

    /** The previous cell round the ring, the last before the first. */
    ListNode cyclicPrev(ListNode cell)
    {
        return cyclicPred((ListCell)cell);
    }
}
