/*
 * Returns a new empty list for every path, so no bends are ever produced and the bend items have
 * no effect on the route.
 */
package dalrarel.radial;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.EdgeChain;

/**
 * Routes every edge straight from its source to its target, past its bend items.
 */
class DirectRouter implements EdgeRouter
{
    public List route(EdgeChain path, Layer layers[])
    {
        return new ArrayList();
    }
}
