/*
 * Gives ArcRouter and SectorRouter a common pair step. route orders the two items so the geometry
 * always runs from the inner ring to the outer one, computes the signed shorter turn, and lets the
 * subclass's bend append points. When the edge really runs inward, it reverses just those points.
 * pieces turns the spacing settings into the piece count that bend implementations use.
 */
package dalrarel.radial;

import java.util.Collections;
import java.util.List;

/**
 * A chain router that bends between two items of the path, going from the inner item to the
 * outer one and turning the shorter way round the center; an item at the center takes the angle
 * of the other. Arcs are drawn as polylines of pieces about nodeSpacing long, but never so many
 * that the path turns by less than the minimal bend angle (degrees) at a bend; with compaction
 * an arc is one straight piece.
 */
abstract class BendRouter extends ChainRouter
{
    private boolean compaction;
    /**
     * Defaults: arc pieces about 25 long, and bends of at least 5 degrees.
     */
    private double nodeSpacing = 25D;
    private double minimalBendAngle = 5D;

    void setCompaction(boolean flag)
    {
        compaction = flag;
    }

    void setNodeSpacing(double d)
    {
        nodeSpacing = d;
    }

    void setMinimalBendAngle(double d)
    {
        minimalBendAngle = d;
    }

    void route(LayerItem from, LayerItem to, Layer layers[], List points)
    {
        // Items on the same ring count as outward, so from is then taken as the inner item.
        boolean outward = from.layer <= to.layer;
        LayerItem inner = outward ? from : to;
        LayerItem outer = outward ? to : from;
        double r0 = layers[inner.layer].getRadius();
        double r1 = layers[outer.layer].getRadius();
        double a1 = outer.getCenterAngle();
        // An item at the center has no useful angle, so it borrows the outer item's angle, which
        // makes the turn 0.
        double a0 = r0 < RadialLayouter.EPSILON ? a1 : inner.getCenterAngle();
        double d = RadialLayouter.PolarPoint.angleDifference(a0, a1, true);
        if(d > Math.PI)
            d -= 2D * Math.PI;
        // Records where this pair's points begin, so the reversal below touches only them and not
        // the points earlier pairs left in the list.
        int start = points.size();
        bend(r0, r1, a0, d, points);
        if(!outward)
            Collections.reverse(points.subList(start, points.size()));
    }

    /**
     * Adds the bends from radius r0 and angle a0 to radius r1 and angle a0 + d, the ends aside.
     */
    abstract void bend(double r0, double r1, double a0, double d, List points);

    /** The number of straight pieces for an arc of the radius and angle (radians). */
    int pieces(double radius, double d)
    {
        if(compaction)
            return 1;
        // Radius 100 with d 1.0 gives an arc of 100 and ceil(4) = 4 pieces. Radius 1000 with d 1.0
        // gives 40 pieces, which the 5-degree cap, (int)(1.0 / 0.0873) = 11, cuts to 11.
        int n = (int)Math.ceil((radius * Math.abs(d)) / nodeSpacing);
        if(minimalBendAngle > 0.0D)
            n = Math.min(n, (int)(Math.abs(d) / Math.toRadians(minimalBendAngle)));
        // A turn of 0 gives n = 0, which is raised to one straight piece.
        return Math.max(1, n);
    }
}
