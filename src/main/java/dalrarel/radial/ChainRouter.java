/*
 * Walks the path's items in order. For each consecutive pair it calls route to append bends, then
 * adds the point of each inner item. The first and last items are never added, so the result holds
 * only the bends. Subclasses change only the pair step.
 */
package dalrarel.radial;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.EdgeChain;
import dalrarel.graph.base.ListNode;
import dalrarel.graph.geom.PointD;

/**
 * Routes an edge straight through its bend items. Subclasses add bends between two items that
 * follow each other on the path.
 */
class ChainRouter implements EdgeRouter
{
    public List route(EdgeChain path, Layer layers[])
    {
        List points = new ArrayList();
        LayerItem last = null;
        for(ListNode cell = path.firstCell(); cell != null; cell = cell.next())
        {
            LayerItem item = (LayerItem)cell.getValue();
            // The first item only becomes last; pairs begin at the second item.
            if(last != null)
            {
                route(last, item, layers, points);
                // The target item is the last cell and is not added, so a path of two items yields
                // only what route adds for that pair.
                if(cell.next() != null)
                    points.add(point(item, layers));
            }
            last = item;
        }
        return points;
    }

    /** Adds the bends between two items that follow each other on the path: none. */
    void route(LayerItem from, LayerItem to, Layer layers[], List points)
    {
    }

    /** The item's place: its center angle on its ring. */
    static PointD point(LayerItem item, Layer layers[])
    {
        // The radius comes from the item's ring and the angle from the middle of its sector.
        return RadialLayouter.PolarPoint.toCartesian(layers[item.layer].getRadius(), item.getCenterAngle());
    }
}
