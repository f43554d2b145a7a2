package dalrarel.radial;

import java.util.List;

import dalrarel.graph.base.EdgeChain;

/**
 * Routes an edge of the radial layout along its path of items: the source's item, the bends on
 * the rings between, the target's item.
 */
interface EdgeRouter
{
    /** The bends of the edge, from the source to the target, its ends aside. */
    List route(EdgeChain path, Layer layers[]);
}
