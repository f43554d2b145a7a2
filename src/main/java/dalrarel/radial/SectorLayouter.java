/*
 * Runs the wrapped placer first, then builds the ring array from the rows it was given. The rings
 * are kept until reset or the next layout, and are read through getLayers. The dummy map arrives
 * through setNodeMap, is passed on to the placer, and decides which nodes become BendItems. The
 * bound setters only pass through.
 */
package dalrarel.radial;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.LayoutGraph;
import layout.balance.Layouter;

/**
 * The node placer RadialLayouter sets on its TreeCoreLayouter. The placer it replaces gives the
 * first-pass coordinates; then each row becomes a ring (Layer) of items in the row's order: a
 * BendItem for a dummy node that stands for an edge, a NodeItem for every other node. With several
 * centers in the first row, ring 0 holds one bare LayerItem as their common root and the rows move
 * out by one ring.
 */
class SectorLayouter implements Layouter
{
    private final Layouter placer;
    /**
     * Null until setNodeMap is called; while it is null, every node becomes a NodeItem.
     */
    private NodeMap dummyToEdge;
    private Layer layers[];

    SectorLayouter(Layouter placer)
    {
        this.placer = placer;
    }

    public void layoutGraph(LayoutGraph layoutgraph, NodeList rows[], DataProvider indexProvider)
    {
        placer.layoutGraph(layoutgraph, rows, indexProvider);
        // A first row of three nodes gives shift 1, so rows 0..k land on rings 1..k+1. A single
        // center keeps rows and rings aligned. An empty rows array makes rows[0] throw.
        int shift = rows[0].size() > 1 ? 1 : 0;
        layers = new Layer[rows.length + shift];
        if(shift > 0)
        {
            layers[0] = new Layer();
            // The bare root stands for no node or edge and keeps layer and index 0.
            layers[0].add(new LayerItem() {});
        }
        for(int i = shift; i < layers.length; i++)
        {
            layers[i] = new Layer();
            for(NodeCursor nodecursor = rows[i - shift].nodes(); nodecursor.ok(); nodecursor.next())
            {
                // A node that is missing from the map counts as a real node.
                Edge edge = dummyToEdge != null ? (Edge)dummyToEdge.get(nodecursor.node()) : null;
                LayerItem item = edge != null ? new BendItem(edge) : new NodeItem(nodecursor.node());
                item.layer = i;
                // Read before add, so the items of a ring get indexes 0, 1, 2 and so on in row
                // order.
                item.index = layers[i].size();
                layers[i].add(item);
            }
        }
    }

    /** The rings of the last layout, from the center outwards. */
    Layer[] getLayers()
    {
        return layers;
    }

    /** Forgets the rings and the dummy map. */
    void reset()
    {
        // With the map cleared, a later layout without a new setNodeMap builds only NodeItems.
        layers = null;
        dummyToEdge = null;
    }

    public void setNodeMap(NodeMap nodemap)
    {
        dummyToEdge = nodemap;
        placer.setNodeMap(nodemap);
    }

    public void setMinX(double d)
    {
        placer.setMinX(d);
    }

    public void setMinY(double d)
    {
        placer.setMinY(d);
    }

    public void setMaxX(double d)
    {
        placer.setMaxX(d);
    }

    public void setMaxY(double d)
    {
        placer.setMaxY(d);
    }
}
