/*
 * Arranges a graph on concentric rings around one or more center nodes. doLayoutCore picks the
 * centers (flagged by a data provider or computed per connected component), reverses edges so they
 * run outward, and lets a TreeCoreLayouter, whose node placer is a SectorLayouter, build rings of
 * node and bend items. Those rings become parent links, ring radii and angular sectors, which
 * alternate for a fixed number of rounds before nodes are placed in polar coordinates and edges
 * are routed through their bends. Enlarged node sizes, reversed edges, grouping id providers and
 * center helpers are put back or disposed before doLayoutCore returns.
 */
package dalrarel.radial;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeChain;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.ListNode;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.graph.util.PartitionHelper;
import dalrarel.graph.algo.ComponentFinder;
import dalrarel.graph.algo.Components;
import dalrarel.graph.algo.LayoutThrottle;
import dalrarel.graph.algo.TreeHelper;
import dalrarel.graph.algo.WeightedPaths;
import dalrarel.graph.geom.AngleUtil;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.AbstractLayouter;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.LabelLayout;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.LayoutUtil;
import dalrarel.layout.mapping.Layouter;
import layout.balance.EdgeReverser;
import layout.balance.TreeCoreLayouter;
import dalrarel.graph.layout.tree.support.CenterAssignment;

public class RadialLayouter extends AbstractLayouter
{
    /**
     * Numeric tolerance of the same size as the 1.0E-4 literals used in the radius, snapping and
     * bend placement code below.
     */
    static final double EPSILON = 1.0E-4;
    /**
     * One full turn in radians; it is the root item's sector and the wrap-around amount in the
     * PolarPoint angle arithmetic.
     */
    private static final double TWO_PI = Math.PI * 2D;
    /**
     * Same count as the literal 50 in createEdgePaths, which checks the layout throttle once per
     * run of that many edges.
     */
    private static final int FLUSH_INTERVAL = 50;
    public static boolean TRACE_ENABLED;
    /**
     * Computes the layering and, through its node placer, the ring structure; doLayoutCore sets
     * its layering strategy again before every run.
     */
    private TreeCoreLayouter coreLayouter;
    /**
     * Wraps the core layouter's original node placer; after doLayout its getLayers result is the
     * input of layoutRadialLayers, and reset clears it afterwards.
     */
    private SectorLayouter sectorLayouter;
    /**
     * Extra length added to every node size in getNodeRadius, widening the angular room each node
     * claims.
     */
    private double distance;
    /**
     * Ring radii are rounded up to multiples of this value by snapToSpacing, and it also bounds
     * the gap between rings from below; zero disables snapping.
     */
    private double spacing;
    /**
     * Lower bound for the radial gap between consecutive rings in computeLayerRadii.
     */
    private double minimalLayerDistance;
    /**
     * Degrees, 0 to 360, of the wedge a parent's children may spread over; a value at 360 makes
     * computeSectorRadius use the plain circumference formula.
     */
    private double childSectorSize;
    /**
     * One of the CENTER_POLICY constants; it decides which nodes collectRootNodes and findRootNode
     * return.
     */
    private byte centerNodePolicy;
    /**
     * Key of a boolean node provider read only under CENTER_POLICY_GIVEN; nodes reporting true
     * become centers.
     */
    private Object dataProviderKey;
    /**
     * Copied into the core layouter each run; LAYERING_CENTER_NODES also switches markCenterNodes
     * to the CHILD_KEY provider.
     */
    private byte layeringStrategy;
    /**
     * Passed to selectEdgeRouter for every edge.
     */
    private byte edgeRoutingStrategy;
    /**
     * Indexed by selectEdgeRouter; positions 0 to 4 hold the direct, chain, sector and two arc
     * routers in that order, so the order built in the constructor matters.
     */
    private EdgeRouter[] layouterStrategies;
    private boolean compactionEnabled;
    /**
     * Rounds of alternating computeSectorAngles and computeLayerRadii; angles depend on radii and
     * radii on angles, so each round lets both settle further.
     */
    private int iterations;
    private double nodeSpacing;
    private double minimalBendAngle;
    /**
     * Added to the two neighbouring rings' largest half sizes as a ring gap, and used in placeBend
     * as the gap between bends after division by twice the ring radius.
     */
    private double nodeSeparation;
    /**
     * Created by markCenterNodes only when the layering strategy is not LAYERING_CENTER_NODES, and
     * disposed and cleared at the end of doLayoutCore.
     */
    private CenterAssignment centerHelper;
    private boolean considerNodeLabels;
    public static final byte CENTER_POLICY_AUTO = 0;
    public static final byte CENTER_POLICY_FIRST_NODE = 1;
    public static final byte CENTER_POLICY_CENTROID = 2;
    public static final byte CENTER_POLICY_GIVEN = 3;
    public static final byte LAYERING_CENTER_NODES = 4;
    public static final byte LAYERING_DEFAULT = 1;
    private static final byte ROUTING_UNSET = 0;
    public static final byte EDGE_ROUTING_STRAIGHT = 1;
    private static final byte EDGE_ROUTING_CURVED = 2;
    private static final byte EDGE_ROUTING_ORTHOGONAL = 3;
    private static final byte EDGE_ROUTING_SPLINE = 4;
    public static final byte EDGE_ROUTING_POLYLINE = 5;
    /**
     * If the graph has a provider under this key whose values are NodeInfo objects, placeNode
     * fills them with each node's ring, radius, center and sector.
     */
    public static final Object NODE_INFO_KEY = "y.layout.radial.NODE_INFO_DPKEY";

    /**
     * Zero is accepted; a negative distance throws.
     */
    public void setDistance(double d)
    {
        if(d >= 0.0D)
        {
            distance = d;
            if(!TRACE_ENABLED)
                return;
        }
        throw new IllegalArgumentException("Distance may not be negative");
    }

    public double getDistance()
    {
        return distance;
    }

    public double getSpacing()
    {
        return spacing;
    }

    public void setSpacing(double d)
    {
        if(d >= 0.0D)
        {
            spacing = d;
            if(!TRACE_ENABLED)
                return;
        }
        throw new IllegalArgumentException("Spacing value may not be negative");
    }

    public double getMinimalLayerDistance()
    {
        return minimalLayerDistance;
    }

    public void setMinimalLayerDistance(double d)
    {
        if(d >= 0.0D)
        {
            minimalLayerDistance = d;
            if(!TRACE_ENABLED)
                return;
        }
        throw new IllegalArgumentException("Minimal layer distance may not be negative");
    }

    public double getChildSectorSize()
    {
        return childSectorSize;
    }

    /**
     * Both bounds, 0 and 360, are accepted; the degrees are converted to radians where the value
     * is used.
     */
    public void setChildSectorSize(double d)
    {
        if(d < 0.0D)
            throw new IllegalArgumentException("Child sector size may not be negative");
        if(d > 360D)
            throw new IllegalArgumentException("Child sector size must be less or equal to 360 degrees");
        else
            childSectorSize = d;
    }

    private double getNodeSpacing()
    {
        return nodeSpacing;
    }

    /**
     * Unlike the other length setters this rejects zero as well as negative values.
     */
    private void setNodeSpacing(double d)
    {
        if(d > 0.0D)
        {
            nodeSpacing = d;
            if(!TRACE_ENABLED)
                return;
        }
        throw new IllegalArgumentException("Spacing must be greater than 0");
    }

    public double getMinimalBendAngle()
    {
        return minimalBendAngle;
    }

    /**
     * Both bounds, 0 and 90, are accepted; the value is handed to every BendRouter in
     * createEdgePaths.
     */
    public void setMinimalBendAngle(double d)
    {
        if(d < 0.0D)
            throw new IllegalArgumentException("Minimal Bend Angle must be positive");
        if(d > 90D)
            throw new IllegalArgumentException("Minimal Bend Angle must be less or equal to 90 degrees");
        else
            minimalBendAngle = d;
    }

    private boolean isCompactionEnabled()
    {
        return compactionEnabled;
    }

    private void setCompactionEnabled(boolean flag)
    {
        compactionEnabled = flag;
    }

    /**
     * Accepts exactly the four CENTER_POLICY constants, the values 0 to 3.
     */
    public void setCenterNodePolicy(byte policy)
    {
        switch(policy)
        {
        default:
            throw new IllegalArgumentException("No valid center node policy");

        case 0:
        case 1:
        case 2:
        case 3:
            centerNodePolicy = policy;
            break;
        }
    }

    public byte getCenterNodePolicy()
    {
        return centerNodePolicy;
    }

    public Object getDataProviderKey()
    {
        return dataProviderKey;
    }

    /**
     * Null is rejected because collectRootNodes looks the provider up by this key.
     */
    public void setDataProviderKey(Object obj)
    {
        if(obj == null)
        {
            throw new IllegalArgumentException((new StringBuffer()).append("Invalid data provider key: ").append(obj).toString());
        } else
        {
            dataProviderKey = obj;
            return;
        }
    }

    public byte getLayeringStrategy()
    {
        return layeringStrategy;
    }

    /**
     * Only LAYERING_DEFAULT (1) and LAYERING_CENTER_NODES (4) are accepted.
     */
    public void setLayeringStrategy(byte strategy)
    {
        switch(strategy)
        {
        default:
            throw new IllegalArgumentException("Invalid layering strategy");

        case 1:
        case 4:
            layeringStrategy = strategy;
            break;
        }
    }

    public byte getEdgeRoutingStrategy()
    {
        return edgeRoutingStrategy;
    }

    /**
     * Only EDGE_ROUTING_STRAIGHT (1) and EDGE_ROUTING_POLYLINE (5) are accepted; the other routing
     * constants are private and cannot be set here.
     */
    public void setEdgeRoutingStrategy(byte strategy)
    {
        switch(strategy)
        {
        default:
            throw new IllegalArgumentException("Invalid edge routing strategy");

        case 1:
        case 5:
            edgeRoutingStrategy = strategy;
            break;
        }
    }

    public boolean isConsiderNodeLabels()
    {
        return considerNodeLabels;
    }

    public void setConsiderNodeLabels(boolean flag)
    {
        considerNodeLabels = flag;
    }

    /**
     * Defaults are the centroid policy, center-node layering, polyline routing and two refinement
     * rounds. The component layouter is switched off because collectRootNodes already finds one
     * center per connected component, so all components share the same rings.
     */
    public RadialLayouter()
    {
        distance = 10D;
        spacing = 25D;
        minimalLayerDistance = 100D;
        childSectorSize = 180D;
        centerNodePolicy = 2;
        dataProviderKey = Layouter.SELECTED_NODES;
        layeringStrategy = 4;
        edgeRoutingStrategy = 5;
        compactionEnabled = false;
        iterations = 2;
        nodeSpacing = 25D;
        minimalBendAngle = 5D;
        nodeSeparation = 50D;
        setGroupNodeHidingEnabled(true);
        setComponentLayouterEnabled(false);
        coreLayouter = new TreeCoreLayouter();
        coreLayouter.setLayerSpacing(150D);
        // The sector layouter receives the original placer before it replaces it, so it can
        // delegate to it.
        sectorLayouter = new SectorLayouter(coreLayouter.getNodePlacer());
        coreLayouter.setNodePlacer(sectorLayouter);
        // selectEdgeRouter's indices refer to this order.
        layouterStrategies = (new EdgeRouter[] {
            new DirectRouter(), new ChainRouter(), new SectorRouter(), new ArcRouter(1.0D), new ArcRouter()
        });
        if(TRACE_ENABLED)
            Graph.traceCount++;
    }

    public void setComponentLayouterEnabled(boolean flag)
    {
        super.setComponentLayouterEnabled(flag);
    }

    public boolean isComponentLayouterEnabled()
    {
        return super.isComponentLayouterEnabled();
    }

    /**
     * Delegates the feasibility check to the core tree layouter.
     */
    public boolean canLayoutCore(LayoutGraph layoutgraph)
    {
        return coreLayouter.canLayout(layoutgraph);
    }

    public void doLayoutCore(LayoutGraph layoutgraph)
    {
        // An empty graph is left untouched, so no provider is removed and nothing needs restoring.
        if(layoutgraph.isEmpty())
            return;
        // Group id providers are taken off for the run and added back at the end, and only if they
        // were present.
        DataProvider sourceGroupIds = layoutgraph.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
        layoutgraph.removeDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
        DataProvider targetGroupIds = layoutgraph.getDataProvider(GroupingKeys.TARGET_GROUPID_KEY);
        layoutgraph.removeDataProvider(GroupingKeys.TARGET_GROUPID_KEY);
        NodeMap nodemap = layoutgraph.createNodeMap();
        // Sizes are enlarged before the core layout so layering and placement reserve room for
        // labels; nodemap keeps the original sizes for restoreNodeSizes.
        adjustNodeSizes(layoutgraph, nodemap);
        EdgeList reversedEdges = null;
        // Marking and reversal need at least one center; with none, the core layout runs on the
        // edges as given.
        NodeList centerNodes = collectRootNodes(layoutgraph);
        if(!centerNodes.isEmpty())
        {
            markCenterNodes(layoutgraph, (List)centerNodes);
            reversedEdges = findReversedEdges(layoutgraph, centerNodes);
        }
        coreLayouter.setLayeringStrategy(getLayeringStrategy());
        // The core layout fills the sector layouter's rings that are read on the next line.
        coreLayouter.doLayout(layoutgraph);
        layoutRadialLayers(layoutgraph, sectorLayouter.getLayers());
        if(reversedEdges != null)
        {
            // Each reversed edge is restored after its path is built; the path is reversed first
            // so its points still run from the restored source to the restored target.
            while(!reversedEdges.isEmpty())
            {
                Edge edge = reversedEdges.popEdge();
                EdgeShifter.reversePath(layoutgraph.getLayout(edge));
                layoutgraph.reverseEdge(edge);
                if(TRACE_ENABLED)
                    break;
            }

        }
        // Removes the CHILD_KEY provider that markCenterNodes added for this strategy.
        if(getLayeringStrategy() == 4)
            layoutgraph.removeDataProvider(EdgeReverser.CHILD_KEY);
        if(centerHelper != null)
        {
            centerHelper.dispose();
            centerHelper = null;
        }
        // Clears the collected rings so the next run starts without items from this graph.
        sectorLayouter.reset();
        // Restoring after placement keeps the new centers but gives nodes their own sizes back.
        restoreNodeSizes(layoutgraph, nodemap);
        layoutgraph.disposeNodeMap(nodemap);
        if(sourceGroupIds != null)
        {
            layoutgraph.addDataProvider(GroupingKeys.SOURCE_GROUPID_KEY, sourceGroupIds);
            sourceGroupIds = null;
        }
        if(targetGroupIds != null)
        {
            layoutgraph.addDataProvider(GroupingKeys.TARGET_GROUPID_KEY, targetGroupIds);
            targetGroupIds = null;
        }
    }

    /**
     * Both adjustNodeSizes and restoreNodeSizes ask this, so sizes are restored exactly when they
     * were enlarged as long as the answer stays the same during the run.
     */
    private boolean usesNodeLabels(LayoutGraph layoutgraph)
    {
        return considerNodeLabels || LayoutUtil.needsSizeAdjustment(layoutgraph);
    }

    /**
     * Each node's size becomes the smallest box centered on its current center that covers its
     * bounding box and, with considerNodeLabels, its label boxes; the old size goes into nodemap.
     */
    private void adjustNodeSizes(LayoutGraph layoutgraph, NodeMap nodemap)
    {
        if(usesNodeLabels(layoutgraph))
        {
            NodeCursor nodecursor = layoutgraph.nodes();
            do
            {
                if(!nodecursor.ok())
                    break;
                Node node = nodecursor.node();
                RectD bounds = LayoutUtil.getBoundingBox(layoutgraph, node);
                if(considerNodeLabels)
                {
                    LabelLayout labels[] = layoutgraph.getNodeLabelLayout(node);
                    for(int i = 0; i < labels.length; i++)
                        bounds = unionBox(bounds, labels[i].getBox());

                }
                nodemap.set(node, layoutgraph.getSize(node));
                setNodeBounds(node, bounds, layoutgraph);
                nodecursor.next();
            } while(!TRACE_ENABLED);
        }
    }

    /**
     * The half width is the larger distance from the center to either side of the box, floored and
     * doubled. Example: center x 10 and a box from 0 to 30 give distances 10 and 20, so the width
     * becomes 40; the 1.0E-4 keeps a value such as 19.99999 from flooring to 19.
     */
    private static void setNodeBounds(Node node, RectD rectd, LayoutGraph layoutgraph)
    {
        PointD pointd = layoutgraph.getCenter(node);
        double d = Math.max(pointd.getX() - rectd.getX(), (rectd.getX() + rectd.getWidth()) - pointd.getX());
        double d1 = Math.max(pointd.getY() - rectd.getY(), (rectd.getY() + rectd.getHeight()) - pointd.getY());
        layoutgraph.setSize(node, 2D * Math.floor(d + 1.0E-4D), 2D * Math.floor(d1 + 1.0E-4D));
        // The center is set again after the size change so the node stays where it was.
        layoutgraph.setCenter(node, pointd);
    }

    /**
     * Captures each center before setSize and reapplies it afterwards, so the restored size is
     * centered on the position computed by the layout.
     */
    private void restoreNodeSizes(LayoutGraph layoutgraph, NodeMap nodemap)
    {
        if(usesNodeLabels(layoutgraph))
        {
            NodeCursor nodecursor = layoutgraph.nodes();
            do
            {
                if(!nodecursor.ok())
                    break;
                Node node = nodecursor.node();
                PointD pointd = layoutgraph.getCenter(node);
                layoutgraph.setSize(node, (Dimension2D)nodemap.get(node));
                layoutgraph.setCenter(node, pointd);
                nodecursor.next();
            } while(!TRACE_ENABLED);
        }
    }

    /**
     * A null box yields the other one and two nulls yield null; otherwise the result spans the
     * outer edges of both. Example: (0,0,10,10) and (5,-5,10,10) give (0,-5,15,15).
     */
    private RectD unionBox(RectD rectd, RectD other)
    {
        if(rectd == null || other == null)
            return rectd != null ? rectd : other;
        double d = Math.min(rectd.getX(), other.getX());
        double d1 = Math.max(rectd.getX() + rectd.getWidth(), other.getX() + other.getWidth());
        double d2 = Math.min(rectd.getY(), other.getY());
        double d3 = Math.max(rectd.getY() + rectd.getHeight(), other.getY() + other.getHeight());
        return new RectD(d, d2, d1 - d, d3 - d2);
    }

    /**
     * Under CENTER_POLICY_GIVEN every node the provider flags true is a center; with no provider
     * or no flagged node the method falls back to computed centers, which findRootNode then takes
     * as centroids. Otherwise one center is computed per connected component.
     */
    protected NodeList collectRootNodes(LayoutGraph layoutgraph)
    {
        NodeList nodelist = new NodeList();
        if(centerNodePolicy == 3)
        {
            DataProvider dataprovider = layoutgraph.getDataProvider(getDataProviderKey());
            boolean flag = false;
            if(dataprovider != null)
            {
                NodeCursor nodecursor = layoutgraph.nodes();
                do
                {
                    if(!nodecursor.ok())
                        break;
                    flag = dataprovider.getBool(nodecursor.node());
                    if(flag)
                        nodelist.add(nodecursor.node());
                    nodecursor.next();
                } while(!TRACE_ENABLED);
            }
            if(!nodelist.isEmpty())
                return nodelist;
        }
        NodeMap nodemap = layoutgraph.createNodeMap();
        int i = Components.connectedComponents(layoutgraph, nodemap);
        // With several components each is shown alone by its partition index 0 to i-1, so
        // findRootNode sees one connected graph; restore brings all components back.
        if(i > 1)
        {
            PartitionHelper partitionhelper = new PartitionHelper(layoutgraph, nodemap);
            for(int j = 0; j < i;)
            {
                partitionhelper.showPartition(new Integer(j));
                nodelist.add(findRootNode(layoutgraph));
                j++;
                if(TRACE_ENABLED)
                    break;
            }
            partitionhelper.restore();

        } else
        {
            nodelist.add(findRootNode(layoutgraph));
        }
        layoutgraph.disposeNodeMap(nodemap);
        return nodelist;
    }

    /**
     * Hides every edge outside a spanning tree so the TreeHelper center search sees a tree, and
     * unhides them in the finally block even if the search throws.
     */
    private Node findRootNode(LayoutGraph layoutgraph)
    {
        EdgeList treeEdges = WeightedPaths.spanningTree(layoutgraph);
        EdgeList otherEdges = new EdgeList(layoutgraph.edges());
        otherEdges.removeAll(treeEdges);
        EdgeCursor edgecursor = otherEdges.edges();
        do
        {
            if(!edgecursor.ok())
                break;
            layoutgraph.hide(edgecursor.edge());
            edgecursor.next();
        } while(!TRACE_ENABLED);
        Node node;
        try
        {
            // CENTER_POLICY_CENTROID and CENTER_POLICY_GIVEN both fall into the default branch and
            // use the centroid.
            switch(centerNodePolicy)
            {
            case 0:
                node = TreeHelper.findCenterAuto(layoutgraph);
                break;

            case 1:
                node = TreeHelper.findCenterFirstNode(layoutgraph);
                break;

            default:
                node = TreeHelper.findCentroid(layoutgraph);
                break;
            }
        }
        finally
        {
            edgecursor = otherEdges.edges();
            do
            {
                if(!edgecursor.ok())
                    break;
                layoutgraph.unhide(edgecursor.edge());
                edgecursor.next();
            } while(!TRACE_ENABLED);
        }
        return node;
    }

    /**
     * With LAYERING_CENTER_NODES the centers are exposed through a CHILD_KEY provider and the
     * method returns. Otherwise a CenterAssignment is filled through node ids: each center's id is
     * added as a center and each other node is assigned to the id of the first center that has a
     * non-null id. Without a NODE_ID_DPKEY provider nothing is assigned.
     */
    private void markCenterNodes(LayoutGraph layoutgraph, final List centerNodes)
    {
        if(getLayeringStrategy() == 4)
        {
            layoutgraph.addDataProvider(EdgeReverser.CHILD_KEY, new ObjectDataProvider() {

                public boolean getBool(Object obj)
                {
                    return centerNodes.contains(obj);
                }

            });
            if(!TRACE_ENABLED)
                return;
        }
        centerHelper = coreLayouter.createCenterAssignment(layoutgraph);
        DataProvider dataprovider = layoutgraph.getDataProvider(Layouter.NODE_ID_DPKEY);
        if(dataprovider != null)
        {
            Object firstId = null;
            // Centers whose id is null are skipped; firstId is the id of the earliest center in
            // list order that has one.
            HashSet centerIds = new HashSet(centerNodes.size());
            for(Iterator iterator = centerNodes.iterator(); iterator.hasNext();)
            {
                Object id = dataprovider.get(iterator.next());
                if(id == null)
                    continue;
                if(firstId == null)
                    firstId = id;
                centerIds.add(id);
                if(TRACE_ENABLED)
                    break;
            }

            NodeCursor nodecursor = layoutgraph.nodes();
            do
            {
                if(!nodecursor.ok())
                    break;
                Object nodeId = dataprovider.get(nodecursor.node());
                if(centerIds.contains(nodeId))
                {
                    centerHelper.addCenter(nodeId);
                    if(TRACE_ENABLED)
                        centerHelper.assign(nodeId, firstId);
                } else
                {
                    centerHelper.assign(nodeId, firstId);
                }
                nodecursor.next();
            } while(!TRACE_ENABLED);
        }
    }

    /**
     * computeLayers fills nodemap with each node's layer counted from the given centers. Edges
     * whose target lies on a lower layer than their source are reversed so they point outward;
     * edges within one layer keep their direction. The list is returned so doLayoutCore can undo
     * the reversal. Example: center c on layer 0 and an edge from a on layer 1 to c becomes c to
     * a.
     */
    private static EdgeList findReversedEdges(Graph graph, NodeList nodelist)
    {
        EdgeList edgelist = new EdgeList();
        NodeMap nodemap = graph.createNodeMap();
        ComponentFinder.computeLayers(graph, nodelist, nodemap);
        EdgeCursor edgecursor = graph.edges();
        while(edgecursor.ok()) 
        {
            Edge edge = edgecursor.edge();
            // edges pointing towards the center get reversed
            if(nodemap.getInt(edge.target()) < nodemap.getInt(edge.source()))
                edgelist.addEdge(edge);
            edgecursor.next();
            if(TRACE_ENABLED)
                break;
        }
        // Reversal happens in a second pass, after the walk over graph.edges() is finished.
        edgecursor = edgelist.edges();
        do
        {
            if(!edgecursor.ok())
                break;
            graph.reverseEdge(edgecursor.edge());
            edgecursor.next();
            if(TRACE_ENABLED)
                break;
        } while(!TRACE_ENABLED);
        graph.disposeNodeMap(nodemap);
        return edgelist;
    }

    /**
     * nodemap maps each node to its NodeItem and edgemap maps each edge to its chain of BendItems.
     * One radius pass gives the first angle pass radii to divide by; each round then recomputes
     * angles and radii before nodes are placed.
     */
    private void layoutRadialLayers(LayoutGraph layoutgraph, Layer layers[])
    {
        NodeMap nodemap = layoutgraph.createNodeMap();
        EdgeMap edgemap = layoutgraph.createEdgeMap();
        assignParents(layoutgraph, layers, nodemap, edgemap);
        computeLayerRadii(layers);
        for(int i = 0; i < iterations; i++)
        {
            computeSectorAngles(layers);
            computeLayerRadii(layers);
            if(TRACE_ENABLED)
                return;
        }
        placeCenterNodes(layoutgraph, layers, nodemap, edgemap);
        layoutgraph.disposeEdgeMap(edgemap);
        layoutgraph.disposeNodeMap(nodemap);
    }

    /**
     * layers[0] must start with the root item. Each NodeItem gets its size and raises its ring's
     * largest half size; BendItems are grouped per edge, and since rings are walked from 0 upward
     * each chain lists its bends from the inner ring outward. connectChildren, routeEdges and
     * spreadChildren rely on these chains and run in this order.
     */
    private void assignParents(LayoutGraph layoutgraph, Layer layers[], NodeMap nodemap, EdgeMap edgemap)
    {
        LayerItem root = (LayerItem)layers[0].firstCell().getValue();
        int i = 0;
        do
        {
            if(i >= layers.length)
                break;
            Layer layer = layers[i];
            for(ListNode cell = layer.firstCell(); cell != null; cell = cell.next())
            {
                LayerItem item = (LayerItem)cell.getValue();
                if(item instanceof NodeItem)
                {
                    NodeItem nodeitem = (NodeItem)item;
                    nodeitem.size = getNodeRadius(layoutgraph, nodeitem.getNode());
                    nodemap.set(nodeitem.getNode(), nodeitem);
                    layer.setMaxHalfSize(Math.max(layer.getMaxHalfSize(), nodeitem.size / 2D));
                }
                if(item instanceof BendItem)
                {
                    BendItem benditem = (BendItem)item;
                    EdgeChain bends = (EdgeChain)edgemap.get(benditem.getEdge());
                    if(bends == null)
                    {
                        bends = new EdgeChain();
                        edgemap.set(benditem.getEdge(), bends);
                    }
                    bends.add(benditem);
                }
                if(TRACE_ENABLED)
                    break;
            }

            i++;
        } while(!TRACE_ENABLED);
        connectChildren(layoutgraph, layers, nodemap, edgemap, root);
        routeEdges(layoutgraph, nodemap, edgemap);
        spreadChildren(layers);
    }

    /**
     * Uses the node's diagonal plus distance; a node with zero width and height counts as diagonal
     * 1. Example: a 30 by 40 node with distance 10 gives 50 + 10 = 60.
     */
    protected double getNodeRadius(LayoutGraph layoutgraph, Node node)
    {
        double d = layoutgraph.getWidth(node);
        double d1 = layoutgraph.getHeight(node);
        double d2 = 1.0D;
        if(d > 0.0D || d1 > 0.0D)
            d2 = Math.sqrt(d * d + d1 * d1);
        return d2 + getDistance();
    }

    /**
     * For each NodeItem above ring 0, the parent is the neighbour on a lower ring whose center
     * from the core layout is nearest by squared distance; without one the root is the parent. If
     * the parent is more than one ring below, the connecting edge's bends are chained between,
     * each the child of the previous. Example: parent on ring 1, node on ring 4 give parent, bend
     * on 2, bend on 3, node. Each node needs an item in nodemap.
     */
    private void connectChildren(LayoutGraph layoutgraph, Layer layers[], NodeMap nodemap, EdgeMap edgemap, LayerItem root)
    {
        int i = 1;
        do
        {
            if(i >= layers.length)
                break;
            Layer layer = layers[i];
            ListNode cell = layer.firstCell();
            do
            {
                if(cell == null)
                    break;
                LayerItem item = (LayerItem)cell.getValue();
                if(item instanceof NodeItem)
                {
                    NodeItem nodeitem = (NodeItem)item;
                    Node node = nodeitem.getNode();
                    PointD pointd = layoutgraph.getCenter(node);
                    LayerItem parent = root;
                    Edge parentEdge = null;
                    // Starts at the largest double so the first lower neighbour always wins.
                    double d = Double.MAX_VALUE;
                    // the closest neighbor on a lower layer becomes the parent
                    EdgeCursor edgecursor = node.edges();
                    do
                    {
                        if(!edgecursor.ok())
                            break;
                        Edge edge = edgecursor.edge();
                        Node opposite = edge.opposite(node);
                        NodeItem neighbor = (NodeItem)nodemap.get(opposite);
                        if(neighbor.layer < nodeitem.layer)
                        {
                            PointD neighborCenter = layoutgraph.getCenter(opposite);
                            double d1 = pointd.x - neighborCenter.x;
                            double d3 = pointd.y - neighborCenter.y;
                            double d5 = d1 * d1 + d3 * d3;
                            if(d5 < d)
                            {
                                parent = neighbor;
                                d = d5;
                                parentEdge = edge;
                            }
                        }
                        edgecursor.next();
                        if(TRACE_ENABLED)
                            break;
                    } while(!TRACE_ENABLED);
                    // parentEdge is null only when the root was kept as the fallback parent, and
                    // then there is no bend chain to walk.
                    if(nodeitem.layer - parent.layer > 1 && parentEdge != null)
                    {
                        EdgeChain bends = (EdgeChain)edgemap.get(parentEdge);
                        Iterator iterator = bends.iterator();
                        LayerItem last = parent;
                        do
                        {
                            if(!iterator.hasNext())
                                break;
                            BendItem benditem = (BendItem)iterator.next();
                            last.addChild(benditem);
                            benditem.parent = last;
                            last = benditem;
                            if(TRACE_ENABLED)
                                break;
                        } while(true);
                        nodeitem.parent = last;
                        last.addChild(nodeitem);
                    } else
                    {
                        nodeitem.parent = parent;
                        parent.addChild(nodeitem);
                    }
                }
                cell = cell.next();
            } while(!TRACE_ENABLED);
            i++;
        } while(!TRACE_ENABLED);
    }

    /**
     * Edges whose first bend has no parent after connectChildren were not chosen as parent links.
     * Their bends are linked from the lower endpoint to the upper one with link rather than
     * addChild, while each bend's parent is still set.
     */
    private void routeEdges(LayoutGraph layoutgraph, NodeMap nodemap, EdgeMap edgemap)
    {
        EdgeCursor edgecursor = layoutgraph.edges();
        do
        {
            if(!edgecursor.ok())
                break;
            Edge edge = edgecursor.edge();
            EdgeChain bends = (EdgeChain)edgemap.get(edge);
            if(bends != null && ((BendItem)bends.first()).parent == null)
            {
                NodeItem sourceItem = (NodeItem)nodemap.get(edge.source());
                NodeItem targetItem = (NodeItem)nodemap.get(edge.target());
                LayerItem lower = sourceItem.layer >= targetItem.layer ? targetItem : sourceItem;
                LayerItem upper = sourceItem.layer >= targetItem.layer ? sourceItem : targetItem;
                LayerItem last = lower;
                for(ListNode cell = bends.firstCell(); cell != null; cell = cell.next())
                {
                    BendItem benditem = (BendItem)cell.getValue();
                    benditem.parent = last;
                    last.link(benditem);
                    last = benditem;
                    if(TRACE_ENABLED)
                        break;
                }

                last.link(upper);
            }
            edgecursor.next();
        } while(!TRACE_ENABLED);
    }

    // moves children between neighboring items of a layer whose child ranges overlap
    private void spreadChildren(Layer layers[])
    {
        ((LayerItem)layers[0].firstCell().getValue()).sortChildren();
        // For each ring from 1 upward, items with children are visited in ring order while the
        // last such item and the indices of its first and last child are remembered. When the
        // previous item's last child index exceeds the current item's first, the two child runs
        // interleave, and the interleaved children are split so those below a split index belong
        // to the previous item and the rest to the current one.
        for(int i = 1; i < layers.length;)
        {
            Layer layer = layers[i];
            ListNode previousCell = null;
            LayerItem previous = null;
            int previousFirst = -1;
            int previousLast = -1;
            ListNode cell = layer.firstCell();
            while(cell != null)
            {
                LayerItem current = (LayerItem)cell.getValue();
                if(!current.hasChildren())
                {
                    cell = cell.next();
                    if(TRACE_ENABLED)
                        break;
                    continue;
                }
                current.sortChildren();
                ListNode rememberedCell = cell;
                ListNode nextCell = cell.next();
                if(previous != null)
                {
                    int currentFirst = ((LayerItem)current.children.first()).index;
                    if(previousLast > currentFirst)
                    {
                        // flag records that the current run starts before the previous one, which
                        // later triggers a step back to an earlier item on this ring.
                        boolean flag = currentFirst < previousFirst;
                        // overlap collects the previous item's trailing children with an index
                        // above currentFirst and the current item's leading children with an index
                        // below previousLast; j counts the former.
                        EdgeChain overlap = new EdgeChain();
                        int j = 0;
                        ListNode listnode = previous.children.lastCell();
                        while(listnode != null)
                        {
                            LayerItem child = (LayerItem)listnode.getValue();
                            if(child.index <= currentFirst)
                                break;
                            overlap.addFirst(child);
                            j++;
                            listnode = listnode.prev();
                        }
                        listnode = current.children.firstCell();
                        while(listnode != null)
                        {
                            LayerItem child = (LayerItem)listnode.getValue();
                            if(child.index >= previousLast)
                                break;
                            overlap.addLast(child);
                            listnode = listnode.next();
                        }
                        overlap.sort(new Comparator() {

                            public int compare(Object obj, Object obj1)
                            {
                                LayerItem first = (LayerItem)obj;
                                LayerItem second = (LayerItem)obj1;
                                int diff = first.index - second.index;
                                return diff >= 0 ? diff <= 0 ? 0 : 1 : -1;
                            }

                        });
                        // d, half the index span of the overlap, breaks ties; k is the split index
                        // and l the best imbalance found. Example: previous children 3,5,7 and
                        // current 4,6,8 give the overlap 4,5,6,7 with j 2. At 4 the imbalance is
                        // |2-0| = 2, at 6 it is |1-1| = 0, so k becomes 6: child 4 moves to
                        // previous and 7 to current, leaving runs 3,4,5 and 6,7,8.
                        double d = (previousLast - currentFirst) / 2;
                        int k = Integer.MAX_VALUE;
                        int l = Integer.MAX_VALUE;
                        double d1 = Double.MAX_VALUE;
                        // l2 counts current-item children passed so far and k2 previous-item
                        // children not yet passed; their difference measures how unevenly a split
                        // at the next current child would move children.
                        int l2 = 0;
                        int k2 = j;
                        // choose the split index that balances the children of both items
                        for(listnode = overlap.firstCell(); listnode != null; listnode = listnode.next())
                        {
                            LayerItem child = (LayerItem)listnode.getValue();
                            if(child.parent == current)
                            {
                                int i3 = Math.abs(k2 - l2);
                                if(i3 < l || i3 == l && Math.abs(child.index - d) < d1)
                                {
                                    k = child.index;
                                    l = i3;
                                    d1 = Math.abs(child.index - d);
                                }
                                l2++;
                            } else
                            {
                                k2--;
                            }
                        }
                        // If even the best split is more uneven than the number of current
                        // children in the overlap, the split goes past previousLast and every
                        // overlapping child goes to previous.
                        if(l > l2)
                            k = previousLast + 1;
                        // A child below k moves to previous and one at or above k to current; a
                        // BendItem that loses a child keeps a link to it.
                        for(listnode = overlap.firstCell(); listnode != null; listnode = listnode.next())
                        {
                            LayerItem child = (LayerItem)listnode.getValue();
                            if(child.index < k && child.parent != previous)
                            {
                                current.children.remove(child);
                                if(current instanceof BendItem)
                                    current.link(child);
                                previous.addChild(child);
                                child.parent = previous;
                            } else
                            if(child.index >= k && child.parent != current)
                            {
                                previous.children.remove(child);
                                if(previous instanceof BendItem)
                                    previous.link(child);
                                current.addChild(child);
                                child.parent = current;
                            }
                            if(TRACE_ENABLED)
                                break;
                        }

                        // A BendItem left without children is removed from its parent's children
                        // and linked instead, and this repeats upward while the ancestors are
                        // childless bends.
                        if(previous instanceof BendItem && !previous.hasChildren())
                        {
                            LayerItem item = previous;
                            LayerItem parent = previous.parent;
                            do
                            {
                                parent.children.remove(item);
                                parent.link(item);
                                item = parent;
                                parent = parent.parent;
                            } while(item instanceof BendItem && !item.hasChildren());
                        }
                        if(current instanceof BendItem && !current.hasChildren())
                        {
                            LayerItem item = current;
                            LayerItem parent = current.parent;
                            do
                            {
                                parent.children.remove(item);
                                parent.link(item);
                                item = parent;
                                parent = parent.parent;
                            } while(item instanceof BendItem && !item.hasChildren());
                        }
                        previous.sortChildren();
                        current.sortChildren();
                        // When the current run began before the previous one, the nearest earlier
                        // item with children becomes the reference again, and the walk resumes at
                        // the previous item if it still has children or else at the current one,
                        // so earlier pairs are checked again.
                        ListNode found = null;
                        if(flag)
                        {
                            for(ListNode listnode1 = previousCell.prev(); listnode1 != null; listnode1 = listnode1.prev())
                            {
                                if(!((LayerItem)listnode1.getValue()).hasChildren())
                                    continue;
                                found = listnode1;
                                break;
                            }

                        }
                        if(found != null)
                        {
                            rememberedCell = found;
                            if(previous.hasChildren())
                                nextCell = previousCell;
                            else
                                nextCell = cell;
                        } else
                        if(!current.hasChildren())
                        {
                            // A current item that lost every child cannot serve as reference, so
                            // the previous one stays.
                            rememberedCell = previousCell;
                        }
                    }
                }
                // Reference data is reloaded only when the reference item changes; the new
                // reference has children at this point, so first and last exist.
                if(rememberedCell != previousCell)
                {
                    previousCell = rememberedCell;
                    previous = (LayerItem)rememberedCell.getValue();
                    previousFirst = ((LayerItem)previous.children.first()).index;
                    previousLast = ((LayerItem)previous.children.last()).index;
                }
                cell = nextCell;
            }

            i++;
            if(TRACE_ENABLED)
                return;
        }

    }

    /**
     * Works in two passes. The outside-in pass gives each item a minimum angle, its size over its
     * ring radius, and adds its arc length to its parent's demand; outer rings come first, so a
     * parent's demand is complete before its own angles are set. The inside-out pass then hands
     * each parent's sector to its children, starting with the full turn at the root.
     */
    private void computeSectorAngles(Layer layers[])
    {
        clearLayerState(layers);
        LayerItem root = (LayerItem)layers[0].firstCell().getValue();
        root.startAngle = 0.0D;
        root.angle = TWO_PI;
        root.maxAngle = TWO_PI;
        for(int i = layers.length - 1; i > 0; i--)
        {
            Layer layer = layers[i];
            double d = layer.getRadius();
            // d1 is the radius of the next outer ring; for the outermost ring it is the ring's own
            // radius.
            double d1 = i < layers.length - 1 ? layers[i + 1].getRadius() : d;
            double d2 = (getChildSectorSize() / 180D) * Math.PI;
            // d3, the largest angle an item with children may take, is the child sector angle less
            // twice the asin of (inner over outer radius times the sine of half that angle).
            // Example: a 180 degree sector, radius 100 and next radius 200 give pi - 2·asin(0.5) =
            // 2pi/3.
            double d3 = d2 - 2D * Math.asin((d / d1) * Math.sin(d2 / 2D));
            ListNode cell = layer.firstCell();
            do
            {
                if(cell == null)
                    break;
                LayerItem item = (LayerItem)cell.getValue();
                item.minAngle = item.size / d;
                item.maxAngle = item.minAngle;
                // Only items whose children asked for room get a maximum above their minimum, and
                // their minimum grows to the angle the children's arc length needs on the outer
                // ring.
                if(item.demand > 0.0D)
                {
                    item.maxAngle = Math.max(d3, item.minAngle);
                    item.minAngle = Math.max(item.minAngle, item.demand / d1);
                }
                if(item.parent != null)
                    item.parent.demand += layer.getRadius() * item.minAngle;
                cell = cell.next();
            } while(!TRACE_ENABLED);
            if(TRACE_ENABLED)
                break;
        }

        for(int j = 0; j < layers.length;)
        {
            Layer layer = layers[j];
            double d = layer.getRadius();
            double d1 = j < layers.length - 1 ? layers[j + 1].getRadius() : d;
            ListNode cell = layer.firstCell();
            do
            {
                if(cell == null)
                    break;
                LayerItem item = (LayerItem)cell.getValue();
                if(item.hasChildren())
                {
                    // d2 is the angle the children need, d3 half of any excess of the item's angle
                    // over its maximum, used to center the children, and d4 the ratio of usable to
                    // needed angle.
                    double d2 = item.demand / d1;
                    double d3 = Math.max(0.0D, (item.angle - item.maxAngle) / 2D);
                    double d4 = Math.min(item.angle, item.maxAngle) / d2;
                    double d5 = item.startAngle + d3;
                    // At a ratio of at most 1 each child is shrunk by the same factor and the
                    // children are packed edge to edge from the centered start.
                    if(d4 <= 1.0D)
                    {
                        for(ListNode childCell = item.children.firstCell(); childCell != null; childCell = childCell.next())
                        {
                            LayerItem child = (LayerItem)childCell.getValue();
                            child.startAngle = d5;
                            child.angle = child.minAngle * d4;
                            d5 += child.angle;
                            if(TRACE_ENABLED)
                                break;
                        }

                    } else
                    {
                        // children with the largest demand are limited to their maximum angle first
                        EdgeChain sorted = new EdgeChain(item.children);
                        sorted.sort(new Comparator() {

                            public int compare(Object obj, Object obj1)
                            {
                                LayerItem first = (LayerItem)obj;
                                LayerItem second = (LayerItem)obj1;
                                double diff = first.minAngle - second.minAngle;
                                return diff > 0.0D ? -1 : diff < 0.0D ? 1 : 0;
                            }

                        });
                        // d6 is the angle still free and d7 the demand not yet served. A child
                        // whose scaled angle would pass its maximum is capped, and the ratio for
                        // the rest is recomputed from what remains, with the demand floored at 1
                        // so the division never is by zero.
                        double d6 = item.angle;
                        double d7 = item.demand;
                        for(ListNode childCell = sorted.firstCell(); childCell != null; childCell = childCell.next())
                        {
                            LayerItem child = (LayerItem)childCell.getValue();
                            d7 -= child.minAngle * d1;
                            double d8 = child.minAngle * d4;
                            if(d8 > child.maxAngle)
                            {
                                d8 = child.maxAngle;
                                d6 -= d8;
                                d4 = (d6 * d1) / Math.max(1.0D, d7);
                            } else
                            {
                                d6 -= d8;
                            }
                            child.angle = d8;
                            if(TRACE_ENABLED)
                                break;
                        }

                        // The leftover angle is split into two equal gaps per child, one before
                        // and one after it. Example: 0.4 radians left for two children give gaps
                        // of 0.1, so the first child starts 0.1 after the item's start and the
                        // second 0.2 after the first ends.
                        double d9 = d6 / (double)(2 * item.children.size());
                        double d10 = item.startAngle;
                        for(ListNode childCell = item.children.firstCell(); childCell != null; childCell = childCell.next())
                        {
                            LayerItem child = (LayerItem)childCell.getValue();
                            child.startAngle = d10 + d9;
                            d10 = child.startAngle + (d9 + child.angle);
                            if(TRACE_ENABLED)
                                break;
                        }

                    }
                }
                cell = cell.next();
            } while(!TRACE_ENABLED);
            j++;
            if(TRACE_ENABLED)
                break;
        }

    }

    /**
     * Calls reset on every item of every ring before angles are recomputed; computeSectorAngles
     * only adds to demand, so each round depends on this call coming first.
     */
    private void clearLayerState(Layer layers[])
    {
        for(int i = 0; i < layers.length;)
        {
            ListNode cell = layers[i].firstCell();
            do
            {
                if(cell == null)
                    break;
                LayerItem item = (LayerItem)cell.getValue();
                item.reset();
                cell = cell.next();
                if(TRACE_ENABLED)
                    break;
            } while(!TRACE_ENABLED);
            i++;
            if(TRACE_ENABLED)
                break;
        }

    }

    /**
     * Each ring after 0 lies at least the previous radius plus the largest of
     * minimalLayerDistance, spacing and the two rings' largest half sizes plus nodeSeparation,
     * rounded up by snapToSpacing. Before moving on, the next ring's radius is proposed from the
     * room each parent's children need, and the next step only raises it.
     */
    private void computeLayerRadii(Layer layers[])
    {
        for(int i = 0; i < layers.length;)
        {
            Layer layer = layers[i];
            double d = layer.getRadius();
            if(i > 0)
            {
                // Example: previous radius 100, minimal distance 100, spacing 25, half sizes 30
                // and 20 and separation 50 give a gap of max(100, 25, 100) = 100 and a radius of
                // 200.
                double d1 = Math.max(Math.max(getMinimalLayerDistance(), getSpacing()), layers[i - 1].getMaxHalfSize() + layers[i].getMaxHalfSize() + nodeSeparation);
                double d3 = Math.max(d, layers[i - 1].getRadius() + d1);
                d = d3;
            }
            d = snapToSpacing(d);
            layer.setRadius(d);
            if(i < layers.length - 1)
            {
                // The proposal starts from this ring's snapped radius; the tolerance keeps an
                // exact multiple from being rounded further up.
                double d2 = snapToSpacing(d + 1.0E-4D);
                ListNode cell = layer.firstCell();
                do
                {
                    if(cell == null)
                        break;
                    LayerItem item = (LayerItem)cell.getValue();
                    if(item.hasChildren())
                    {
                        double d4 = 0.0D;
                        for(ListNode childCell = item.children.firstCell(); childCell != null; childCell = childCell.next())
                        {
                            LayerItem child = (LayerItem)childCell.getValue();
                            d4 += child.size;
                            // Radius at which the child's size fits its angle as arc length;
                            // children with no angle yet, as in the first pass, are skipped.
                            if(child.angle > 0.0D)
                                d2 = Math.max(d2, child.size / child.angle);
                            if(TRACE_ENABLED)
                                break;
                        }

                        // Also large enough for all children together to fit in the child sector,
                        // and for their total size to fit the parent's own angle.
                        d2 = Math.max(d2, computeSectorRadius(d, d4));
                        if(item.angle > 0.0D)
                            d2 = Math.max(d2, d4 / item.angle);
                    }
                    cell = cell.next();
                } while(!TRACE_ENABLED);
                // Becomes the starting radius of the next ring in the following step.
                layers[i + 1].setRadius(d2);
            }
            i++;
            if(TRACE_ENABLED)
                break;
        }

    }

    /**
     * Rounds up to the next multiple of spacing, while values within a small tolerance above a
     * multiple stay at it. Example with spacing 25: 210 becomes 225, 200 stays 200 and 200.001
     * stays 200. Zero spacing leaves the value unchanged.
     */
    private double snapToSpacing(double d)
    {
        double d1 = getSpacing();
        if(d1 <= 0.0D)
            return d;
        return Math.ceil((d / d1) - 1.0E-4D) * d1;
    }

    // solves for the radius by Newton iteration
    private double computeSectorRadius(double d, double d1)
    {
        // No child size needs no radius.
        if(d1 == 0.0D)
            return 0.0D;
        // At the center, or with a full-turn sector, the children need a circumference equal to
        // their size, so the radius is d1 over 2pi; a total size of 628.3 gives about 100.
        if(d < 1.0E-4D || getChildSectorSize() + 1.0E-4D > 360D)
            return d1 / TWO_PI;
        // d2 is half the child sector in radians; d4, the unknown, is the angle the children span
        // on the result radius, so the radius is d1 over d4.
        double d2 = getChildSectorSize() * Math.PI / 360D;
        double d3 = Math.sin(d2) / d1;
        double d4 = d1 / (d + d1 / (d2 + Math.sin(d2)));
        double d5 = Double.MAX_VALUE;
        // Stops once a step is no smaller than the one before, which ends a diverging or
        // oscillating run, or once a step falls below 1.0E-4, keeping the new value.
        do
        {
            double d6 = newtonStep(d, d2, d3, d4);
            double d7 = Math.abs(d4 - d6);
            if(d7 >= d5)
                break;
            if(d7 < 1.0E-4D)
            {
                d4 = d6;
                if(!TRACE_ENABLED)
                    break;
            }
            d4 = d6;
            d5 = d7;
        } while(!TRACE_ENABLED);
        return d1 / d4;
    }

    /**
     * One Newton step for the root x of sin(a - x/2) = r·s·x, with a = d1, r = d and s = d2, the
     * sine of a over the total size; the denominator is the negated derivative, hence the plus
     * sign.
     */
    private double newtonStep(double d, double d1, double d2, double d3)
    {
        double d4 = d1 - d3 / 2D;
        double d5 = Math.sin(d4) - d * d2 * d3;
        double d6 = Math.cos(d4) / 2D + d2 * d;
        double d7 = d5 / d6;
        return d3 + d7;
    }

    /**
     * Nodes are placed on their rings first, bends with no sector of their own are then spread by
     * placeBend, and only then is every edge path built from both.
     */
    private void placeCenterNodes(LayoutGraph layoutgraph, Layer layers[], NodeMap nodemap, EdgeMap edgemap)
    {
        DataProvider dataprovider = layoutgraph.getDataProvider(NODE_INFO_KEY);
        int i = 0;
        do
        {
            if(i >= layers.length)
                break;
            Layer layer = layers[i];
            ListNode cell = layer.firstCell();
            do
            {
                if(cell == null)
                    break;
                LayerItem item = (LayerItem)cell.getValue();
                if(item instanceof NodeItem)
                    placeNode(layoutgraph, layers, (NodeItem)item, dataprovider);
                if(item instanceof BendItem && item.angle == 0.0D)
                    placeBend(layers, cell);
                cell = cell.next();
            } while(!TRACE_ENABLED);
            i++;
        } while(!TRACE_ENABLED);
        createEdgePaths(layoutgraph, layers, nodemap, edgemap);
    }

    /**
     * The node's center goes to the item's center angle on its ring radius. When the NodeInfo
     * provider yields a value, it gets the ring, radius, center, the start angle in degrees minus
     * 90 as rotation, and the sector angle in degrees.
     */
    private void placeNode(LayoutGraph layoutgraph, Layer layers[], NodeItem nodeitem, DataProvider dataprovider)
    {
        Node node = nodeitem.getNode();
        Layer layer = layers[nodeitem.layer];
        double d = layer.getRadius();
        double d1 = nodeitem.getCenterAngle();
        // Angle 0 points along positive y and grows toward positive x; radius 100 at angle pi/2
        // gives (100, 0).
        PointD pointd = PolarPoint.toCartesian(d, d1);
        layoutgraph.setCenter(node, pointd);
        if(dataprovider != null)
        {
            NodeInfo nodeinfo = (NodeInfo)dataprovider.get(node);
            if(nodeinfo != null)
            {
                nodeinfo.layer = nodeitem.layer;
                nodeinfo.radius = d;
                nodeinfo.center = pointd;
                nodeinfo.rotation = AngleUtil.toDegrees(nodeitem.startAngle) - 90D;
                nodeinfo.sectorAngle = AngleUtil.toDegrees(nodeitem.angle);
            }
        }
    }

    // distributes a run of bends without sector between the neighboring items that have one
    private void placeBend(Layer layers[], ListNode listnode)
    {
        // i counts the run of items without a sector that contains this bend; updateAngle runs on
        // this bend and on each bend of the run before getAngle is read below.
        BendItem benditem = (BendItem)listnode.getValue();
        benditem.updateAngle(layers);
        Layer layer = layers[benditem.layer];
        double d = layers[benditem.layer].getRadius();
        ListNode startCell = null;
        ListNode endCell = null;
        int i = 1;
        // Walks backward cyclically to the nearest item with a positive angle, then forward the
        // same way; each item passed on either side adds one to i.
        for(ListNode cell = layer.cyclicPrev(listnode); cell != null && cell != listnode; cell = layer.cyclicPrev(cell))
        {
            LayerItem item = (LayerItem)cell.getValue();
            if(item.angle > 0.0D)
            {
                startCell = cell;
                break;
            }
            if(item instanceof BendItem)
                ((BendItem)item).updateAngle(layers);
            i++;
        }

        for(ListNode cell = layer.cyclicNext(listnode); cell != null && cell != listnode; cell = layer.cyclicNext(cell))
        {
            LayerItem item = (LayerItem)cell.getValue();
            if(item.angle > 0.0D)
            {
                endCell = cell;
                break;
            }
            if(item instanceof BendItem)
                ((BendItem)item).updateAngle(layers);
            i++;
        }

        LayerItem start = (LayerItem)startCell.getValue();
        LayerItem end = (LayerItem)endCell.getValue();
        // d1 is half of nodeSeparation as an angle on this ring; d2 and d3 keep the free range off
        // the neighbours, by half a node's size for node items and by d1 otherwise.
        double d1 = nodeSeparation / (2D * d);
        double d2 = start instanceof NodeItem ? start.size / (2D * d) : d1;
        double d3 = end instanceof NodeItem ? end.size / (2D * d) : d1;
        // d4 is the forward angle from the start neighbour's center to the end neighbour's; one
        // neighbour on both sides gives the full turn.
        double d4 = start == end ? TWO_PI : PolarPoint.angleDifference(start.getCenterAngle(), end.getCenterAngle(), true);
        double d5;
        double d6;
        // If the margins overlap, both ends of the free range collapse onto the middle of the
        // overlap.
        if(d4 < d2 + d3)
        {
            d6 = d5 = (start.getCenterAngle() + d2) - (d2 + d3 - d4) / 2D;
            if(TRACE_ENABLED)
            {
                d5 = start.getCenterAngle() + d2;
                d6 = end.getCenterAngle() - d3;
            }
        } else
        {
            d5 = start.getCenterAngle() + d2;
            d6 = end.getCenterAngle() - d3;
        }
        // d7 is the length of the free range from d5 to d6. When i-1 gaps of d1 do not fit, the
        // gap shrinks: a range of 0.15 with three bends and d1 0.1 gives d1 0.075.
        double d7 = PolarPoint.angleDifference(d5, d6, true);
        if(i > 1 && d7 < d1 * (double)(i - 1))
            d1 = d7 / (double)(i - 1);
        ListNode lowCell = layer.cyclicNext(startCell);
        ListNode highCell = layer.cyclicPrev(endCell);
        // Bends are fixed one at a time from either end of the run, each as a sector of 1.0E-4
        // centered on its chosen angle; each placement moves that end of the free range inward
        // past the bend plus a gap and decreases i.
        while(i > 0)
        {
            BendItem low = (BendItem)lowCell.getValue();
            double d8 = low.getAngle();
            if(d7 < 0.0D)
            {
                d7 = 0.0D;
                d6 = d5;
            }
            // The last bend keeps its own angle if it lies in the free range, else it goes to the
            // nearer end.
            if(i == 1)
            {
                double d9;
                if(PolarPoint.isAngleInRange(d5, d8, d6))
                    d9 = d8;
                else
                if(PolarPoint.angleDifference(d6, d8, true) < PolarPoint.angleDifference(d8, d5, true))
                    d9 = d6;
                else
                    d9 = d5;
                low.startAngle = d9 - 5E-005D;
                low.angle = 0.0001D;
                if(!TRACE_ENABLED)
                    return;
            }
            // d9 is each bend's share of the slack left after the gaps, d10 ends the window for
            // the low-end bend, and d11 is the middle of the arc outside the free range.
            double d9 = Math.max(0.0D, d7 - (double)(i - 1) * d1) / (double)i;
            double d10 = PolarPoint.normalizeAngle(d5 + d9);
            double d11 = PolarPoint.normalizeAngle(d5 - (PolarPoint.angleDifference(d6, d5, true) / 2D + 1.0E-4D));
            // A low bend whose angle lies between that middle and its window end is placed at
            // once, at its own angle if inside the range, otherwise at the start of the range.
            if(PolarPoint.isAngleInRange(d11, d8, d10))
            {
                double d12 = PolarPoint.isAngleInRange(d5, d8, d10) ? d8 : d5;
                low.startAngle = d12 - 5E-005D;
                low.angle = 0.0001D;
                double d13 = PolarPoint.normalizeAngle(d12 + d1);
                d7 -= PolarPoint.angleDifference(d5, d13, true);
                d5 = d13;
                i--;
                lowCell = layer.cyclicNext(lowCell);
                continue;
            }
            // Otherwise d14 is the low bend's distance to its window and d15 the nearer window
            // edge.
            double d12 = PolarPoint.angleDifference(d10, d8, true);
            double d13 = PolarPoint.angleDifference(d8, d5, true);
            double d14;
            double d15;
            if(d12 < d13)
            {
                d14 = d12;
                d15 = d10;
            } else
            {
                d14 = d13;
                d15 = d5;
            }
            BendItem high = (BendItem)highCell.getValue();
            double d16 = high.getAngle();
            // The same test is made for the high-end bend with the mirrored window from d17 to d6.
            double d17 = PolarPoint.normalizeAngle(d6 - d9);
            if(PolarPoint.isAngleInRange(d17, d16, d11 + 0.0002D))
            {
                double d18 = PolarPoint.isAngleInRange(d17, d16, d6) ? d16 : d6;
                high.startAngle = d18 - 5E-005D;
                high.angle = 0.0001D;
                double d19 = PolarPoint.normalizeAngle(d18 - d1);
                d7 -= PolarPoint.angleDifference(d19, d6, true);
                d6 = d19;
                i--;
                highCell = layer.cyclicPrev(highCell);
                continue;
            }
            double d18 = PolarPoint.angleDifference(d16, d17, true);
            double d19 = PolarPoint.angleDifference(d6, d16, true);
            double d20;
            double d21;
            if(d18 < d19)
            {
                d20 = d18;
                d21 = d17;
            } else
            {
                d20 = d19;
                d21 = d6;
            }
            // Of the two bends, the one nearer its window is placed on its nearer window edge.
            if(d14 < d20)
            {
                low.startAngle = d15 - 5E-005D;
                low.angle = 0.0001D;
                double d22 = PolarPoint.normalizeAngle(d15 + d1);
                d7 -= PolarPoint.angleDifference(d5, d22, true);
                d5 = d22;
                i--;
                lowCell = layer.cyclicNext(lowCell);
                continue;
            }
            high.startAngle = d21 - 5E-005D;
            high.angle = 0.0001D;
            double d22 = PolarPoint.normalizeAngle(d21 - d1);
            d7 -= PolarPoint.angleDifference(d22, d6, true);
            d6 = d22;
            i--;
            highCell = layer.cyclicPrev(highCell);
            if(TRACE_ENABLED)
                break;
        }
    }

    /**
     * For each edge the old path is cleared and the item sequence from source through its bends to
     * target goes to a router, whose points become the new bend points. The throttle is checked at
     * the 51st edge and every 51 edges after that.
     */
    private void createEdgePaths(LayoutGraph layoutgraph, Layer layers[], NodeMap nodemap, EdgeMap edgemap)
    {
        LayoutThrottle throttle = LayoutThrottle.forGraph(layoutgraph);
        int i = 50;
        EdgeCursor edgecursor = layoutgraph.edges();
        do
        {
            if(!edgecursor.ok())
                break;
            Edge edge = edgecursor.edge();
            EdgeShifter.clearPath(layoutgraph, edge);
            if(i-- == 0)
            {
                throttle.check();
                i = 50;
            }
            EdgeChain path = new EdgeChain();
            NodeItem sourceItem = (NodeItem)nodemap.get(edge.source());
            NodeItem targetItem = (NodeItem)nodemap.get(edge.target());
            EdgeChain bends = (EdgeChain)edgemap.get(edge);
            path.add(sourceItem);
            // Bend chains run from the inner ring outward, so they are reversed when the source is
            // not on the lower ring.
            if(bends != null)
                if(sourceItem.layer < targetItem.layer)
                {
                    path.addAll(bends);
                } else
                {
                    for(ListNode cell = bends.lastCell(); cell != null; cell = cell.prev())
                        path.add(cell.getValue());

                }
            path.add(targetItem);
            // Edges within one ring and edges between rings can get different routers.
            EdgeRouter edgerouter = selectEdgeRouter(sourceItem.layer == targetItem.layer, getEdgeRoutingStrategy());
            if(edgerouter instanceof BendRouter)
            {
                ((BendRouter)edgerouter).setCompaction(compactionEnabled);
                ((BendRouter)edgerouter).setNodeSpacing(nodeSpacing);
                ((BendRouter)edgerouter).setMinimalBendAngle(minimalBendAngle);
            }
            List list = edgerouter.route(path, layers);
            // An empty result leaves the edge without bend points.
            if(!list.isEmpty())
            {
                EdgeLayout edgelayout = layoutgraph.getEdgeLayout(edge);
                Iterator iterator = list.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    PointD pointd = (PointD)iterator.next();
                    edgelayout.addPoint(pointd.getX(), pointd.getY());
                    if(TRACE_ENABLED)
                        break;
                } while(true);
            }
            edgecursor.next();
        } while(!TRACE_ENABLED);
    }

    /**
     * Strategies 0 to 4 pick the router at that index, so EDGE_ROUTING_STRAIGHT (1) selects the
     * ChainRouter. Any other value, including the default EDGE_ROUTING_POLYLINE, uses
     * ArcRouter(1.0D) for edges within one ring and the plain ArcRouter otherwise.
     */
    private EdgeRouter selectEdgeRouter(boolean flag, byte strategy)
    {
        switch(strategy)
        {
        default:
            if(flag)
                return layouterStrategies[3];
            else
                return layouterStrategies[4];

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            return layouterStrategies[strategy];
        }
    }

    /**
     * A point in polar form, angle in radians, with static helpers for angles on a circle.
     */
    static class PolarPoint
    {

        double radius;
        double angle;

        PolarPoint(double d, double d1)
        {
            radius = d;
            angle = d1;
        }

        /**
         * With flag true the result is the forward angle from d to d1, in [0, 2pi) for inputs in
         * that range; with false it is the backward one, at most zero. Example: forward from 5.5
         * to 0.5 is 0.5 - 5.5 + 2pi, about 1.283.
         */
        static double angleDifference(double d, double d1, boolean flag)
        {
            double d2 = d1 - d;
            if(flag && d2 < 0.0D)
            {
                d2 += TWO_PI;
                if(!RadialLayouter.TRACE_ENABLED)
                    return d2;
            }
            if(!flag && d2 > 0.0D)
                d2 -= TWO_PI;
            return d2;
        }

        boolean isAheadOf(PolarPoint polarpoint)
        {
            return isAngleInHalfTurn(angle, polarpoint.angle);
        }

        /**
         * True when d1 lies at most half a turn ahead of d; the second clause handles wrapping
         * past 2pi. Example: d 6.0 and d1 0.2 differ by -5.8, below -pi, so the result is true.
         */
        static boolean isAngleInHalfTurn(double d, double d1)
        {
            double d2 = d1 - d;
            return 0.0D <= d2 && d2 <= 3.1415926535897931D || d2 < 0.0D && d2 < -3.1415926535897931D;
        }

        static boolean isAngleBetween(PolarPoint first, PolarPoint second, PolarPoint third)
        {
            return isAngleInRange(first.angle, second.angle, third.angle);
        }

        /**
         * True when d1 lies on the arc going forward from d to d2. When d2 is below d the arc
         * wraps past 2pi and its ends are excluded. Example: from 5.5 to 0.5, angles 6.0 and 0.3
         * are inside and 3.0 is not.
         */
        static boolean isAngleInRange(double d, double d1, double d2)
        {
            return d <= d1 && d1 <= d2 || d2 < d && (d < d1 || d1 < d2);
        }

        /**
         * Averages the radii and takes the angle half way along the chosen direction from first to
         * second, normalized.
         */
        static PolarPoint midpoint(PolarPoint first, PolarPoint second, boolean flag)
        {
            double d = (first.radius + second.radius) / 2D;
            double d1 = angleDifference(first.angle, second.angle, flag);
            double d2 = normalizeAngle(first.angle + d1 / 2D);
            return new PolarPoint(d, d2);
        }

        /**
         * One shift by 2pi, so inputs in (-2pi, 4pi) end up in [0, 2pi); -0.5 becomes about 5.783.
         */
        static double normalizeAngle(double d)
        {
            if(d < 0.0D)
            {
                d += TWO_PI;
                if(!RadialLayouter.TRACE_ENABLED)
                    return d;
            }
            if(d >= TWO_PI)
                d -= TWO_PI;
            return d;
        }

        /**
         * Angle 0 maps onto positive y and pi/2 onto positive x.
         */
        public static PointD toCartesian(double d, double d1)
        {
            double d2 = Math.sin(d1) * d;
            double d3 = Math.cos(d1) * d;
            return new PointD(d2, d3);
        }

        /**
         * The angle comes from atan2(y, x) in (-pi, pi]; the guard gives radius 0 at the origin.
         */
        public static PolarPoint fromCartesian(double d, double d1)
        {
            double d2 = Math.atan2(d1, d);
            double d3 = d * d + d1 * d1;
            double d4 = d3 <= 0.0D ? 0.0D : Math.sqrt(d3);
            return new PolarPoint(d4, d2);
        }
    }

    /**
     * Result record filled by placeNode for nodes that have one under NODE_INFO_KEY; the fields
     * are package-private and read through the getters.
     */
    public static class NodeInfo
    {

        /**
         * Index of the node's ring, counted from the center ring 0.
         */
        int layer;
        double radius;
        PointD center;
        /**
         * Start angle of the node's sector in degrees minus 90.
         */
        double rotation;
        /**
         * Width of the node's sector in degrees.
         */
        double sectorAngle;

        public int getLayer()
        {
            return layer;
        }

        public double getRadius()
        {
            return radius;
        }

        public PointD getCenter()
        {
            return center;
        }

        public double getRotation()
        {
            return rotation;
        }

        public double getSectorAngle()
        {
            return sectorAngle;
        }

        public NodeInfo()
        {
        }
    }

}
