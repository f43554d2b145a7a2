/*
 * Holds the edge that the bend stands for and one derived angle. updateAngle computes that angle
 * from the parent and the last linked item of LayerItem's tree, and getAngle reads it back. The
 * angle stays 0 until updateAngle runs.
 */
package dalrarel.radial;

import dalrarel.graph.base.Edge;

/**
 * The bend of an edge on a ring that the edge crosses.
 */
class BendItem extends LayerItem
{
    private final Edge edge;
    private double preferredAngle;

    BendItem(Edge edge)
    {
        this.edge = edge;
    }

    Edge getEdge()
    {
        return edge;
    }

    /** The angle set by updateAngle. */
    double getAngle()
    {
        return preferredAngle;
    }

    /**
     * Takes the angle at which the bend's ring is reached going from the item the bend hangs
     * from to the last item linked to it, the angle turning in step with the radius the shorter
     * way. Without a link that has a sector yet, the bend keeps the angle of the item it hangs
     * from; from the center it takes the linked item's.
     */
    void updateAngle(Layer layers[])
    {
        double inner = parent.getCenterAngle();
        double r = layers[parent.layer].getRadius();
        // Only the last entry of links steers the bend; any earlier links are ignored.
        LayerItem outer = links.isEmpty() ? null : (LayerItem)links.last();
        preferredAngle = inner;
        // An angle of 0 on the linked item means it has no sector yet, so the bend keeps its
        // parent's angle.
        if(outer != null && outer.angle > 0.0D)
        {
            double d = RadialLayouter.PolarPoint.angleDifference(inner, outer.getCenterAngle(), true);
            // A turn of more than half a circle is taken the other way round: 3π/2 becomes -π/2.
            if(d > Math.PI)
                d -= 2D * Math.PI;
            // share is how far the bend's ring lies between the parent's ring and the linked
            // item's ring. With rings at 100, 150 and 200, share is 0.5 and the bend turns half of
            // d. A parent at the center gives share 1, so the bend takes the linked item's angle.
            double share = r < RadialLayouter.EPSILON ? 1.0D : (layers[layer].getRadius() - r) / (layers[outer.layer].getRadius() - r);
            preferredAngle = RadialLayouter.PolarPoint.normalizeAngle(inner + d * share);
        }
    }
}
