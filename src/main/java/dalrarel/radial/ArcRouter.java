/*
 * Supplies only BendRouter's bend step. By the time bend runs, route has already ordered the radii
 * from inner to outer and chosen the shorter signed turn d, so bend just samples the arc at the
 * ring-share radius.
 */
package dalrarel.radial;

import java.util.List;

/**
 * Routes an edge between two rings radially out of the inner item to an arc around the center,
 * along the arc and radially into the outer item. The arc lies at the given share of the way
 * from the inner ring to the outer one: 0.5 by default, 1 on the outer ring. An edge within one
 * ring runs along it.
 */
class ArcRouter extends BendRouter
{
    private final double ring;

    ArcRouter(double d)
    {
        ring = d;
    }

    ArcRouter()
    {
        this(0.5D);
    }

    void bend(double r0, double r1, double a0, double d, List points)
    {
        // A turn below EPSILON adds no points, so the edge goes straight and radially from ring to
        // ring.
        if(Math.abs(d) < RadialLayouter.EPSILON)
            return;
        double r = r0 + ring * (r1 - r0);
        int n = pieces(r, d);
        // An arc on the inner ring would repeat the inner item's point, so k then starts at 1;
        // likewise the last point is dropped on the outer ring. With share 0.5, r0 100 and r1 200,
        // r is 150 and all points k = 0..n are kept.
        int first = r - r0 < RadialLayouter.EPSILON ? 1 : 0;
        int last = r1 - r < RadialLayouter.EPSILON ? n - 1 : n;
        for(int k = first; k <= last; k++)
            points.add(RadialLayouter.PolarPoint.toCartesian(r, a0 + (d * k) / n));
    }
}
