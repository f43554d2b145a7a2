/*
 * Fills in BendRouter's bend step with an interpolation: each of the n pieces moves the radius by
 * (r1 - r0) / n and the angle by d / n.
 */
package dalrarel.radial;

import java.util.List;

/**
 * Routes an edge on a curve inside the sector between its ends: radius and angle change in step
 * from one end to the other.
 */
class SectorRouter extends BendRouter
{
    void bend(double r0, double r1, double a0, double d, List points)
    {
        // Pieces are sized on the mean radius. k runs from 1 to n-1, so both end items are left
        // out and a single piece gives no bends. With r 100 to 200, d 0.6 and n 3, the points lie
        // at radii 133.3 and 166.7 with angles a0 + 0.2 and a0 + 0.4.
        int n = pieces((r0 + r1) / 2D, d);
        for(int k = 1; k < n; k++)
            points.add(RadialLayouter.PolarPoint.toCartesian(r0 + ((r1 - r0) * k) / n, a0 + (d * k) / n));
    }
}
