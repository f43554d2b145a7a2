/*
 * Lays out a graph on circles. doLayoutCore either runs the core layouter once over the whole
 * graph (radial style) or builds a CircularGrouper. The grouper's nodes stand for groups of graph
 * nodes: each group is laid out on its own circle, angles between groups are computed and sorted,
 * the group tree is routed by the edge router, and the member nodes are rotated and moved to their
 * representative's center. When nodes have outside labels or box constraints, node sizes are
 * enlarged first, then restored, and members are pulled towards a pivot until the sweep-based
 * OverlapChecker reports a clash. The helpers read the graph and nodeSizes fields, which only hold
 * valid data while doLayoutCore runs.
 */
package dalrarel.circular;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;

import dalrarel.graph.base.BoxList;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.IntDataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.ObjectCursor;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.IndexHolder;
import dalrarel.graph.util.Logger;
import dalrarel.graph.util.NumberComparator;
import dalrarel.graph.geom.BoxItem;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.GeometryUtils;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.geom.Segment;
import dalrarel.graph.geom.Sweep;
import dalrarel.layout.mapping.AbstractLayouter;
import dalrarel.layout.mapping.ComponentLayouter;
import dalrarel.layout.mapping.CoreLayouterHolder;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LabelLayout;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.LayoutUtils;
import dalrarel.layout.mapping.SelfLoopLayouter;
import dalrarel.layout.mapping.grouping.GroupNodeHider;
import dalrarel.graphlib.layout.transform.GraphTranslator;
import dalrarel.graphlib.layout.tree.TreeRouter;

public class CircularLayouter extends AbstractLayouter
{
    /**
     * Added before flooring in resizeNodeTo, so a half extent such as 19.9999999 that floating
     * point left just under 20 still floors to 20.
     */
    private static final double EPSILON = 1.0e-05;

// -- public fields ------------------------------------------------------

    /**
     * Key of a node data provider that receives the index of the circle a node
     * is placed on. If the provider is an {@link IntDataProvider}, the index is
     * set directly; otherwise {@link IndexHolder} values obtained from the
     * provider receive the index.
     */
    public final static Object CIRCLE_ID_KEY =
        "y.layout.circular.CircularLayouter.CIRCLE_ID_HOLDER_DPKEY";

    /**
     * The style byte is passed to CircularGrouper.applyMode in layoutCore. STYLE_RADIAL takes its
     * own path in doLayoutCore, and STYLE_GROUPED changes how doLayout treats the component
     * layouter.
     */
    public final static byte STYLE_DEFAULT = 0;
    public final static byte STYLE_ALT = 1;
    public final static byte STYLE_GROUPED = 2;
    public final static byte STYLE_RADIAL = 3;

    /**
     * Holds the very same key object as CircularGrouper.CUSTOM_GROUPS_KEY, so a provider
     * registered under either name is found under the other.
     */
    public final static Object SHAPE_KEY = CircularGrouper.CUSTOM_GROUPS_KEY;

    /**
     * setLayouterMode picks the core layouter from these modes: PLAIN gives a CoreLayouter, FLAT a
     * LabelCoreLayouter with label awareness off, and SPREAD one with it on.
     */
    public final static byte MODE_PLAIN = 0;
    public final static byte MODE_FLAT = 1;
    public final static byte MODE_SPREAD = 2;

    /**
     * Used by placeGroupNodes as a distance, not a count: the second-pass factor is 1 -
     * RETRY_LIMIT / r, so each step pulls a node by roughly this many units when it sits near
     * radius r.
     */
    private static final int RETRY_LIMIT = 5;
    /**
     * SECOND_PASS_LIMIT and FIRST_PASS_LIMIT cap how many shrink steps each pass of
     * placeGroupNodes may try. SHRINK_FACTOR scales distances to the pivot to 90% per first-pass
     * step.
     */
    private static final int SECOND_PASS_LIMIT = 10;
    private static final int FIRST_PASS_LIMIT = 20;
    private static final double SHRINK_FACTOR = 0.9;

    /**
     * resizeNodeTo multiplies a square's side by this value in unscaled mode. A square of side
     * s·√2 holds a square of side s at any rotation about the same center.
     */
    private static final double SQRT_2 = Math.sqrt(2);

// -- private fields -----------------------------------------------------

    private byte layoutStyle = STYLE_DEFAULT;

    /**
     * Set at the start of doLayoutCore. All helpers and NodeLabelBox read node geometry through
     * it.
     */
    private LayoutGraph graph;

    /**
     * Replaced on every setLayouterMode call. edgeRouter is created once in the constructor and
     * keeps its settings.
     */
    private CoreLayouter coreLayouter;
    private EdgeRouter edgeRouter;

    private byte layouterMode = MODE_PLAIN;
    private boolean sortEdges = false;

    private boolean preserveCenters = true;
    private boolean labelAware = false;

    /**
     * Created in doLayoutCore and filled by applyCenters(NodeMap, boolean) with each node's size
     * before enlargement. restoreNodeSizes reads it back, and it is disposed at the end of
     * doLayoutCore.
     */
    private NodeMap nodeSizes;

    /**
     * When true, outside labels are collected as boxes, and hasConstrainedNodes reports true for
     * every graph, so enlargement and group placement always run.
     */
    public boolean isLabelAware()
    {
        return labelAware;
    }

    public void setLabelAware(boolean aware)
    {
        labelAware = aware;
    }


    /**
     * When false, layoutCore adds a sub-layout pass over the representatives, after which the
     * groups are shifted by their representatives' movement.
     */
    public boolean isPreserveCenters()
    {
        return preserveCenters;
    }

    public void setPreserveCenters(boolean aPreserveCenters)
    {
        preserveCenters = aPreserveCenters;
    }

    /**
     * Forwarded to the core layouter and edge router on each doLayoutCore. In layoutCore it also
     * enables computeEdgeAngles, the angle passed to the core layouter, the router's edge order
     * and the final rotation.
     */
    public boolean isSortEdges()
    {
        return sortEdges;
    }

    public void setSortEdges(boolean sort)
    {
        sortEdges = sort;
    }

// -- public methods -----------------------------------------------------

    public CircularLayouter()
    {
        // The constructor runs while layouterMode still holds its initial MODE_PLAIN, so a
        // CoreLayouter is created here. Another mode takes effect only through setLayouterMode.
        if (layouterMode == MODE_PLAIN)
        {
            coreLayouter = new CoreLayouter();
        }
        if (layouterMode == MODE_FLAT)
        {
            coreLayouter = new LabelCoreLayouter();
            ((LabelCoreLayouter)coreLayouter).setLabelAware(false);
        }
        if (layouterMode == MODE_SPREAD)
        {
            coreLayouter = new LabelCoreLayouter();
            ((LabelCoreLayouter)coreLayouter).setLabelAware(true);
        }

        edgeRouter = new EdgeRouter();

        ((SelfLoopLayouter)getSelfLoopLayouter()).setMode((byte) 1);

        // Group-node hiding is switched off only when the holder really is a GroupNodeHider. Any
        // other holder is left as it is.
        CoreLayouterHolder gnh = getGroupNodeHider();
        if (gnh instanceof GroupNodeHider)
        {
            ((GroupNodeHider)gnh).setEnabled(false);
        }
    }

// -- attributes ---------------------------------------------------------

    /**
     * Sets the spacing used by the edge router.
     */
    public void setEdgeSpacing(int spacing)
    {
        edgeRouter.setSpacing(spacing);
    }

    /**
     * Returns the spacing used by the edge router.
     */
    public int getEdgeSpacing()
    {
        // The router's spacing is a floating value, and this getter truncates it, so a spacing of
        // 7.9 reads back as 7.
        return (int) edgeRouter.getSpacing();
    }

    public void setLayoutStyle(byte layoutStyle)
    {
        this.layoutStyle = layoutStyle;
    }

    public byte getLayoutStyle()
    {
        return layoutStyle;
    }

    public CoreLayouter getCoreLayouter()
    {
        return coreLayouter;
    }

    public TreeRouter getEdgeRouter()
    {
        return edgeRouter;
    }

    public byte getLayouterMode()
    {
        return layouterMode;
    }

    /**
     * Each call builds a fresh core layouter, so settings made earlier through getCoreLayouter are
     * lost. A value matching no mode is stored but keeps the previous instance.
     */
    public void setLayouterMode(byte layouterMode)
    {
        this.layouterMode = layouterMode;

        if (layouterMode == MODE_PLAIN)
        {
            coreLayouter = new CoreLayouter();
        }
        if (layouterMode == MODE_FLAT)
        {
            coreLayouter = new LabelCoreLayouter();
            ((LabelCoreLayouter)coreLayouter).setLabelAware(false);
        }
        if (layouterMode == MODE_SPREAD)
        {
            coreLayouter = new LabelCoreLayouter();
            ((LabelCoreLayouter)coreLayouter).setLabelAware(true);
        }
    }

// -- core implementation helpers ----------------------------------------

    public boolean canLayoutCore(LayoutGraph graph)
    {
        // Accepts every graph. Graphs with fewer than two nodes are dropped inside doLayoutCore
        // instead.
        return true;
    }

    /**
     * Writes circle indices into the provider registered under CIRCLE_ID_KEY and does nothing when
     * there is none. With a grouper, index counts the representatives in cursor order, starting at
     * 0. Without one, every node receives 0.
     */
    private void assignIndices(LayoutGraph graph, CircularGrouper rep)
    {
        DataProvider idsDP = graph.getDataProvider(CIRCLE_ID_KEY);
        if (idsDP != null)
        {
            boolean intDP = idsDP instanceof IntDataProvider;
            int index = 0;
            if (rep != null)
            {
                // refresh before marking and reset after the loop bracket the per-representative
                // work, the same pattern layoutCore uses around running the core layouter on one
                // group.
                rep.refresh();
                for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next(), index++)
                {
                    Node v = nc.node();
                    rep.markNode(v);
                    for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next())
                    {
                        Node v2 = nc2.node();
                        // An IntDataProvider is written directly. Otherwise only values that are
                        // IndexHolders are updated, and nodes whose value is null or of another
                        // type are skipped.
                        if (intDP)
                        {
                            ((IntDataProvider) idsDP).setInt(v2, index);
                        }
                        else
                        {
                            Object o = idsDP.get(v2);
                            if (o instanceof IndexHolder)
                            {
                                ((IndexHolder) o).setIndex(index);
                            }
                        }
                    }
                    rep.unmarkNode(v);
                }
                rep.reset();
            }
            else
            {
                // all nodes share the same circle
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
                {
                    Node v = nc.node();
                    if (intDP)
                    {
                        ((IntDataProvider) idsDP).setInt(v, index);
                    }
                    else
                    {
                        Object o = idsDP.get(v);
                        if (o instanceof IndexHolder)
                        {
                            ((IndexHolder) o).setIndex(index);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first node whose NODE_BOX_KEY value is non-null and differs from
     * NONE_VALUE, and false when no such provider exists. Callers ask this before enlarging and
     * again before restoring, and rely on both answers matching so each enlargement is undone.
     */
    private boolean hasConstrainedNodes(LayoutGraph graph)
    {
        if (labelAware)
        {
            return true;
        }
        DataProvider dp = graph.getDataProvider(LayoutUtils.NODE_BOX_KEY);
        if (dp != null)
        {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
            {
                LayoutUtils ns = (LayoutUtils) dp.get(nc.node());
                if (ns != null && !ns.equals(LayoutUtils.NONE_VALUE))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns before touching graph or nodeSizes when fewer than two nodes exist. Otherwise every
     * path below ends with the disposal of nodeSizes.
     */
    public void doLayoutCore(final LayoutGraph graph)
    {
        if (graph.nodeCount() < 2)
        {
            return;
        }
        this.graph = graph;
        coreLayouter.setSortEdges(sortEdges);
        edgeRouter.setSortEdges(sortEdges);

        nodeSizes = graph.createNodeMap();

        // The radial path runs the core layouter once over the whole graph, without any grouper,
        // and then gives every node circle index 0.
        if (getLayoutStyle() == STYLE_RADIAL)
        {
            NodeMap nodeLabelMap;
            if (labelAware)
            {
                nodeLabelMap = createLabelBoxes();
            }
            else
            {
                nodeLabelMap = DataProviderFactory.createNodeMap();
            }

            // Nodes are enlarged to cover their boxes and outside labels before the core layouter
            // runs, so its spacing accounts for them. They shrink back before placement.
            if (hasConstrainedNodes(graph))
            {
                applyCenters(nodeLabelMap, true);
            }

            coreLayouter.doLayoutCore(graph);

            if (hasConstrainedNodes(graph))
            {
                restoreNodeSizes();

                // groupNodes holds every graph node and takes part in the overlap test. Only
                // labelNodes are moved: the LabelCoreLayouter's own list when that layouter is
                // used, otherwise every node.
                final NodeList groupNodes = new NodeList(graph.nodes());
                final NodeList labelNodes;
                if (coreLayouter instanceof LabelCoreLayouter)
                {
                    labelNodes = ((LabelCoreLayouter) coreLayouter).getLabelNodes();
                }
                else
                {
                    labelNodes = groupNodes;
                }

                placeGroupNodes(labelNodes, groupNodes, nodeLabelMap);
            }

            assignIndices(graph, null);
        }
        else
        {
            layoutCore();
        }

        graph.disposeNodeMap(nodeSizes);
    }

    /**
     * For each node, builds a BoxList of its label boxes that are not contained in the node
     * rectangle. Nodes without such labels get an empty list. Each box is stored relative to the
     * node center, so it follows the node through later moves.
     */
    private NodeMap createLabelBoxes()
    {
        final NodeMap nodeLabelMap = DataProviderFactory.createNodeMap();
        NodeCursor nc = graph.nodes();
        for (; nc.ok(); nc.next())
        {
            Node node = nc.node();
            RectD nodeRect = graph.getRectangle(node);
            LabelLayout[] labels = graph.getNodeLabelLayout(node);

            BoxList outsideLabelBoxes = new BoxList();
            for (int i = 0; i < labels.length; i++)
            {
                RectD lb = labels[i].getBox();
                if (!nodeRect.contains(lb))
                {
                    outsideLabelBoxes.add(new NodeLabelBox(null,node, lb));
                }
            }
            nodeLabelMap.set(node, outsideLabelBoxes);
        }
        return nodeLabelMap;
    }


    /**
     * Pulls labelNodes towards a pivot. Each step of tryPlaceNodes first records a node's current
     * center in newPos and then moves it. When a step reports an overlap, the pass stops and
     * applyCenters puts the nodes back at the recorded centers. Example: a node at distance 100
     * moves to 90 and then 81; an overlap at 81 returns it to 90.
     */
    private void placeGroupNodes(NodeList labelNodes, NodeList groupNodes, NodeMap nodeLabelMap)
    {
        // if there is only one group node, we do not need to place it anywhere
        if (labelNodes.size() < 2)
        {
            return;
        }

        // mark the nodes that are moved towards the pivot
        NodeMap reference = DataProviderFactory.createNodeMap();
        for (NodeCursor tmpnc = labelNodes.cursor(); tmpnc.ok(); tmpnc.next())
        {
            reference.setBool(tmpnc.node(), true);
        }

        // computePivot uses only the first two or three centers of labelNodes. r is the first
        // node's distance to the pivot, taken before any move.
        final PointD mid = computePivot(labelNodes.cursor(), graph);
        final double r = PointD.distance(mid, graph.getCenter(labelNodes.firstNode()));

        // shrink towards the pivot until an overlap occurs, then restore the previous positions
        NodeMap newPos = DataProviderFactory.createNodeMap();
        for (int ok = 0; ok < FIRST_PASS_LIMIT; ok++)
        {
            if (tryPlaceNodes(groupNodes, reference, nodeLabelMap, mid, SHRINK_FACTOR, newPos))
            {
                break;
            }
        }
        applyCenters(labelNodes, newPos);

        // Finer second pass: with r = 100, f = 0.95, so a node now at 90 is tried at 85.5. This
        // pass too ends at the last position that caused no overlap.
        double f = 1 - RETRY_LIMIT / r;
        for (int ok = 0; ok < SECOND_PASS_LIMIT; ok++)
        {
            if (tryPlaceNodes(groupNodes, reference, nodeLabelMap, mid, f, newPos))
            {
                break;
            }
        }
        applyCenters(labelNodes, newPos);
    }

    /**
     * Expects newPos to hold a center for every node in the list. tryPlaceNodes fills it for nodes
     * flagged in reference, which are exactly the labelNodes.
     */
    private void applyCenters(NodeList groupNodes, NodeMap newPos)
    {
        for (NodeCursor nc = groupNodes.cursor(); nc.ok(); nc.next())
        {
            Node node = nc.node();
            PointD pos = (PointD) newPos.get(node);
            graph.setCenter(node, pos);
        }
    }

    /**
     * Grows the box by d on each side. Example: (0,0,10,20) with d = 5 gives (-5,-5,20,30).
     */
    private static RectD expandBox(RectD r, double d)
    {
        return new RectD(r.getX() - d, r.getY() - d, r.getWidth() + 2 * d, r.getHeight() + 2 * d);
    }

    /**
     * Scales each flagged node's offset from mid by f, then builds sweep entries for every node in
     * groupNodes. Node boxes are widened by half the node spacing, and label boxes by half of es.
     * Returns true when the checker found a pair closer than allowed, which tells the caller to
     * stop.
     */
    private boolean tryPlaceNodes(NodeList groupNodes,
                                  final NodeMap reference,
                                  final NodeMap nodeLabelMap,
                                  final PointD mid,
                                  final double f,
                                  final NodeMap newPos)
    {
        double ns = coreLayouter.getNodeSpacing();
        // The label clearance es never exceeds 2. A node spacing of 10 gives es = 2, and a spacing
        // of 1 gives es = 1.
        double es = Math.min(ns, 2);

        final BoxList boxes = new BoxList();

        for (NodeCursor nc = groupNodes.cursor(); nc.ok(); nc.next())
        {
            Node node = nc.node();

            if (reference.getBool(node))
            {
                PointD orig = graph.getCenter(node);
                // The center before the move is saved first, so the caller can undo this step if
                // it creates an overlap.
                newPos.set(node, orig);

                double mx = mid.getX();
                double my = mid.getY();
                PointD finalPosition = new PointD(
                        (orig.getX() - mx) * f + mx,
                        (orig.getY() - my) * f + my
                );
                graph.setCenter(node,finalPosition);
            }

            RectD originalNodeBox = LayoutUtils.getBox(graph, node);
            // The widened box is what getBox hands to the sweep. The checker measures distances
            // between the unwidened original boxes.
            boxes.add(new BoxEntry(expandBox(originalNodeBox, ns*0.5), originalNodeBox, node, BoxEntry.NODE_KIND));
            BoxList labelBoxes = (BoxList) nodeLabelMap.get(node);
            if (labelBoxes != null)
            {
                for (ObjectCursor temp = labelBoxes.cursor(); temp.ok(); temp.next())
                {
                    RectD originalBox = ((NodeLabelBox)temp.current()).getAbsoluteBox();
                    boxes.add(new BoxEntry(expandBox(originalBox, es*0.5), originalBox, node, BoxEntry.EDGE_KIND));
                }
            }
        }

        OverlapChecker checker = new OverlapChecker(ns, es, reference);
        Sweep.sweep(boxes, checker);

        return checker.hasOverlap();
    }

    /**
     * Two nodes yield their midpoint. With three or more, only the first three centers are read,
     * and the result is the intersection of the lines through the two chord midpoints with the
     * slopes Segment.slopeOf returns for those chords. Advances the cursor it is given and returns
     * null for fewer than two nodes.
     */
    private static PointD computePivot(NodeCursor nc, LayoutGraph graph)
    {
        if (nc.size() < 2)
        {
            return null;
        }
        if (nc.size() == 2)
        {
            PointD mid = graph.getCenter(nc.node());
            nc.next();
            PointD mid2 = graph.getCenter(nc.node());
            return PointD.midpoint(mid, mid2);
        }

        PointD aim = graph.getCenter(nc.node());
        nc.next();
        PointD aim2 = graph.getCenter(nc.node());
        nc.next();
        PointD aim3 = graph.getCenter(nc.node());
        return GeometryUtils.intersect(
                PointD.midpoint(aim, aim2),
                Segment.slopeOf(new Segment(aim,aim2)),
                PointD.midpoint(aim2, aim3),
                Segment.slopeOf(new Segment(aim2,aim3))
        );
    }

    /**
     * Runs the grouped layout: reset bends and ports, group the nodes, assign indices, and lay out
     * each group on its own circle around the origin. Then compute angles between groups, route
     * the group tree, rotate the groups, place constrained members, and move members to their
     * representative. Until that last move, member centers are offsets from their representative's
     * center.
     */
    void layoutCore()
    {
        EdgeShifter.resetBends(graph);
        EdgeShifter.resetPorts(graph);

        CircularGrouper rep = new CircularGrouper(graph);

        rep.applyMode((byte) layoutStyle);

        assignIndices(graph, rep);

        final NodeMap nodeLabelMap;
        if (labelAware)
        {
            nodeLabelMap = createLabelBoxes();
        }
        else
        {
            nodeLabelMap = DataProviderFactory.createNodeMap();
        }

        if (hasConstrainedNodes(graph))
        {
            applyCenters(nodeLabelMap, true);
        }

        Node root = rep.getRoot();

        EdgeMap outAngles = rep.createEdgeMap();

        if (sortEdges)
        {
            computeEdgeAngles(rep, outAngles);
        }

        // lay out the group of each representative on its own circle
        NodeMap groupToCoreMap = rep.createNodeMap();
        rep.refresh();
        for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
        {
            Node v = nc.node();
            rep.markNode(v);
            // The branch follows graph.N() while v is marked. With several nodes, the core
            // layouter runs. A single node is centered at the origin and lends its size. With
            // none, the representative gets a 1x1 size.
            if (graph.N() > 1)
            {
                if (coreLayouter instanceof LabelCoreLayouter)
                {
                    ((LabelCoreLayouter) coreLayouter).setRepresentative(rep.getRepresentativeGroup(v));
                }

                if (sortEdges)
                {
                    if (v == root)
                    {
                        coreLayouter.setAngle(0);
                    }
                    else
                    {
                        // The incoming direction is normalized to [0, 2π) and mirrored. For
                        // example, 3π/2 becomes π − 3π/2 = −π/2, while 0 becomes −π.
                        double da =  normalizeAngle(outAngles.getDouble(v.parentEdge()));
                        if (da > 0)
                        {
                            da = Math.PI - da;
                        }
                        else
                        {
                            da = -Math.PI - da;
                        }
                        coreLayouter.setAngle(da);
                    }
                }

                // The angle span shrinks as the group grows: six nodes give π/6.
                double dr = Math.PI / graph.N();
                coreLayouter.setAngleSpan(dr);
                coreLayouter.doLayoutCore(graph);

                Rectangle bb = graph.getBoundingBox();
                // The bounding box of the freshly laid-out group becomes the representative's
                // size, so the edge router sees each group's real extent.
                rep.setSize(v, bb.width, bb.height);
                if (coreLayouter instanceof LabelCoreLayouter)
                {
                    groupToCoreMap.set(v, ((LabelCoreLayouter) coreLayouter).getLabelNodes());
                }
            }
            else if (graph.N() == 1)
            {
                final Node n = graph.firstNode();
                rep.setSize(v, graph.getSize(n));
                graph.setCenter(n, 0, 0);
            }
            else
            {
                rep.setSize(v, 1, 1);
            }

            rep.unmarkNode(v);
        }
        rep.reset();

        NodeMap inAngles = rep.createNodeMap();
        EdgeMap relAngles = rep.createEdgeMap();
        // Relative edge angles and per-group in-angles come from the current member positions. The
        // out-edges are then sorted by them, and the root group is turned so its largest free gap
        // lines up.
        computeAnglesFrom(rep, relAngles, inAngles);

        sortEdgesByAngle(rep, relAngles, outAngles, root);

        double rotation = spreadEdgeAngles(rep, root, relAngles, outAngles);

        // The router receives the relative angles and in-angles, plus the angle-based edge order
        // when sorting is on, and then places the representatives.
        edgeRouter.routeEdges(relAngles, inAngles);
        if (sortEdges)
        {
            edgeRouter.applyEdgeOrder(outAngles);
        }

        edgeRouter.doLayoutCore(rep);

        // apply calculated angles to the respective sectors down the hierarchy
        rotateBranch(rep, root, inAngles);

        // Moves both graphs so the center of the root group's bounding box sits at the origin,
        // rotates them by the negated root turn, and moves them back, so the rotation happens
        // about that center.
        if (sortEdges && (rotation != 0))
        {
            Rectangle2D bbox = EdgeShifter.getBoundingBox(graph, rep.getNodeGroup(root).cursor());
            double cx = bbox.getCenterX();
            double cy = bbox.getCenterY();

            GraphTranslator gt = new GraphTranslator();
            GraphTranslator.translate(graph, -cx, -cy);
            GraphTranslator.translate(rep, -cx, -cy);
            gt.setMode(2);
            gt.setRotation(-rotation);
            gt.doLayoutCore(graph);
            gt.doLayoutCore(rep);
            GraphTranslator.translate(graph, cx, cy);
            GraphTranslator.translate(rep, cx, cy);
        }

        // Sizes go back before placement so overlap tests use the real boxes. Groups of one member
        // need no pulling. Groups that recorded a label-node list in groupToCoreMap move only
        // those nodes.
        if (hasConstrainedNodes(graph))
        {
            restoreNodeSizes();

            for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
            {
                Node gv = nc.node();

                NodeList group = rep.getNodeGroup(gv);
                if (group.size() > 1)
                {
                    NodeList coreNodes = groupToCoreMap.get(gv) != null ? (NodeList) groupToCoreMap.get(gv) : group;
                    placeGroupNodes(coreNodes, group, nodeLabelMap);
                }
            }

            recenterGroups(rep);
        }

        rep.disposeNodeMap(groupToCoreMap);

        // move the nodes of each group to the position of their representative
        for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
        {
            Node gv = nc.node();
            PointD center = rep.getCenter(gv);
            for (NodeCursor gc = rep.getNodeGroup(gv).cursor(); gc.ok(); gc.next())
            {
                Node node = gc.node();
                graph.setCenter(node, center.getX() + graph.getCenterX(node), center.getY() + graph.getCenterY(node));
            }
        }

        if (!preserveCenters)
        {
            // With fixed nodes, every node is enlarged to its LayoutUtils box without a uniform
            // square, and each representative is then grown to cover its group.
            final boolean lock = LayoutUtils.hasFixedNodes(graph);
            if (lock)
            {
                applyCenters(null, false);
            }
            // The representative centers are kept so that the shift the sub-layouter applies to
            // each representative can be passed on to its members afterwards.
            NodeMap coreCenters = rep.createNodeMap();
            for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
            {
                Node v = nc.node();
                coreCenters.set(v, rep.getCenter(v));
            }

            NodeMap nodeToGroupSizeMap = rep.createNodeMap();
            rep.addDataProvider("NODE_SHAPE_DP", nodeToGroupSizeMap);
            NodeMap nodeToLabelBoxesMap = rep.createNodeMap();
            rep.addDataProvider("NODE_TO_LABEL_BOXES", nodeToLabelBoxesMap);
            for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
            {
                Node v = nc.node();
                if (lock || rep.getNodeGroup(v).size() > 1)
                {
                    updateGroupSize(v, rep, graph);
                    nodeToGroupSizeMap.setInt(v, 1);
                }
                else
                {
                    nodeToGroupSizeMap.setInt(v, 0);
                }
                nodeToLabelBoxesMap.set(v, new BoxList());
            }

            EdgeMap repToEdges = rep.createEdgeMap();
            rep.addDataProvider("EDGE_TO_MULTI_EDGES", repToEdges);

            // For each representative edge with sub-edges, the first sub-edge decides the absolute
            // end points: the member lying in the source group and the member lying in the target
            // group. Each sub-edge then becomes a RouteSegment between its two members' centers.
            for (final EdgeCursor areps = rep.edges(); areps.ok(); areps.next())
            {
                final Edge h = areps.edge();
                final EdgeList subEdges = rep.getEdgeSubedges(h);

                if (subEdges != null && !subEdges.isEmpty())
                {
                    final Edge firstInnerEdge = subEdges.first();
                    Node gs = h.source();
                    Node gt = rep.getRepresentative(firstInnerEdge.source());
                    final Node ri;
                    if (gs == gt)
                    {
                        ri = firstInnerEdge.source();
                    }
                    else
                    {
                        ri = firstInnerEdge.target();
                    }

                    final Node ti;
                    if (h.target() == rep.getRepresentative(firstInnerEdge.target()))
                    {
                        ti = firstInnerEdge.target();
                    }
                    else
                    {
                        ti = firstInnerEdge.source();
                    }

                    rep.setSourcePointAbs(h, graph.getCenter(ri));
                    rep.setTargetPointAbs(h, graph.getCenter(ti));


                    BoxList er = new BoxList();
                    for (final EdgeCursor secs = subEdges.edgeCursor(); secs.ok(); secs.next())
                    {
                        Edge sec = secs.edge();

                        gs = h.source();
                        gt = rep.getRepresentative(sec.source());
                        final Node fs, ft;
                        if (gs == gt)
                        {
                            fs = sec.source();
                        }
                        else
                        {
                            fs = sec.target();
                        }

                        if (h.target() == rep.getRepresentative(sec.target()))
                        {
                            ft = sec.target();
                        }
                        else
                        {
                            ft = sec.source();
                        }

                        er.add(
                                new SubLayouter.RouteSegment(h, graph.getCenter(fs), graph.getCenter(ft)));

                    }
                    repToEdges.set(h, er);
                }
            }

            // Label boxes are converted to offsets from the representative center and collected
            // per representative for the sub-layouter.
            if (labelAware)
            {
                // store the label boxes relative to the center of the representative
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
                {
                    Node v = nc.node();
                    BoxList labelBoxes = (BoxList) nodeLabelMap.get(v);
                    if (labelBoxes != null)
                    {
                        Node gv = rep.getRepresentative(v);
                        PointD center = rep.getCenter(gv);
                        for (ObjectCursor oc = labelBoxes.cursor(); oc.ok(); oc.next())
                        {
                            RectD box = ((NodeLabelBox) oc.current()).getAbsoluteBox();
                            RectD relativeBox = new RectD(box.getX() - center.getX(), box.getY() - center.getY(),
                                    box.getWidth(), box.getHeight());
                            ((BoxList) nodeToLabelBoxesMap.get(gv)).add(relativeBox);
                        }
                    }
                }
            }
            runSubLayouter(rep, edgeRouter);

            // Each member moves by the same dx, dy that the sub-layouter applied to its
            // representative. For example, a representative shifted from (100,0) to (120,5) moves
            // every member by (20,5).
            for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
            {
                Node v = nc.node();
                PointD corePos = (PointD) coreCenters.get(v);
                double dx2 = rep.getCenterX(v) - corePos.getX();
                double dy2 = rep.getCenterY(v) - corePos.getY();
                for (NodeCursor gc = rep.getNodeGroup(v).cursor(); gc.ok(); gc.next())
                {
                    Node node = gc.node();
                    graph.setCenter(node, dx2 + graph.getCenterX(node), dy2 + graph.getCenterY(node));
                }
            }
            if (lock)
            {
                restoreNodeSizes();
            }
            rep.disposeNodeMap(coreCenters);
            rep.removeDataProvider("NODE_SHAPE_DP");
            rep.disposeNodeMap(nodeToGroupSizeMap);
            rep.removeDataProvider("NODE_TO_LABEL_BOXES");
            rep.disposeNodeMap(nodeToLabelBoxesMap);
            rep.removeDataProvider("EDGE_TO_MULTI_EDGES");
            rep.disposeEdgeMap(repToEdges);
        }
        rep.dispose();
    }

    /**
     * Grows the representative to at least a square of side 2r, where r is the largest distance
     * from its center to any member box corner. Example: a farthest corner 30 away gives at least
     * 60x60. The center is set again after resizing.
     */
    private static void updateGroupSize(Node representative, CircularGrouper rep, LayoutGraph graph)
    {
        PointD center = rep.getCenter(representative);
        double r = 0;
        for (NodeCursor nc = rep.getNodeGroup(representative).cursor(); nc.ok(); nc.next())
        {
            Node v = nc.node();
            RectD box = graph.getRectangle(v);
            r = Math.max(r, maxCornerDistance(box, center));
        }
        rep.setSize(representative, Math.max(rep.getWidth(representative), 2 * r), Math.max(rep.getHeight(representative), 2 * r));
        rep.setCenter(representative, center);
    }

    /**
     * Checks all four corners of the box. Example: box (0,0,6,8) and pivot (0,0) give 10, from
     * corner (6,8).
     */
    private static double maxCornerDistance(RectD box, PointD pivot)
    {
        PointD corner = box.getCorner();
        PointD pt = new PointD(box.getX() + box.getWidth(), box.getY() + box.getHeight());
        PointD pb = new PointD(box.getX(), box.getY() + box.getHeight());
        PointD pr = new PointD(box.getX() + box.getWidth(), box.getY());

        double rt = PointD.distance(pivot, corner);
        double rb = PointD.distance(pivot, pt);
        double rr = PointD.distance(pivot, pb);
        double rl = PointD.distance(pivot, pr);
        double r = Math.max(Math.max(Math.max(rt,rb),rr),rl);
        return r;
    }

    /**
     * For each node, takes the LayoutUtils box joined with the absolute boxes of its outside
     * labels. It records the node's current size in nodeSizes, overwriting any earlier record, and
     * resizes only nodes whose box size differs from their size.
     */
    private void applyCenters(NodeMap nodeLabelMap, boolean runUnscaled)
    {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
        {
            Node n = nc.node();
            RectD box = LayoutUtils.getBox(graph, n);
            if (nodeLabelMap != null && nodeLabelMap.get(n) != null)
            {
                final BoxList o = (BoxList) nodeLabelMap.get(n);
                for (final Iterator iterator = o.iterator(); iterator.hasNext(); )
                {
                    NodeLabelBox labelBox = (NodeLabelBox)iterator.next();
                    box = BoxUtils.union(box, labelBox.getAbsoluteBox());
                }
            }
            final Dimension2D originalSize = graph.getSize(n);
            nodeSizes.set(n, originalSize);
            if (box.getWidth() != originalSize.getWidth() || box.getHeight() != originalSize.getHeight())
            {
                resizeNodeTo(n, box, graph, runUnscaled);
            }
        }
    }

    /**
     * Uses the larger distance from the center to either side on each axis, so the enlarged node
     * stays centered on its old center. Example: center x 10 and box x from 0 to 30 give r = 20
     * and width 40. Unscaled mode makes a square with side √2·2·max(w,h).
     */
    private static void resizeNodeTo(Node n, RectD box, LayoutGraph tempGraph, boolean runUnscaled)
    {
        final PointD oc = tempGraph.getCenter(n);

        //resize node
        double r = Math.max(oc.getX() - box.getX(), box.getX() + box.getWidth() - oc.getX());
        double w = Math.floor(r+ EPSILON);
        r = Math.max(oc.getY() - box.getY(), box.getY() + box.getHeight() - oc.getY());
        double h = Math.floor(r+ EPSILON);

        if (runUnscaled)
        {
            double maxSize = 2*Math.max(w, h);
            tempGraph.setSize(n, SQRT_2*maxSize, SQRT_2*maxSize);
        }
        else
        {
            tempGraph.setSize(n, 2*w, 2*h);
        }
        tempGraph.setCenter(n, oc);
    }


    /**
     * Needs a recorded size for every node. applyCenters stores one for each node it visits, and
     * each node keeps its current center while it shrinks.
     */
    private void restoreNodeSizes()
    {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
        {
            Node n = nc.node();
            PointD oc = graph.getCenter(n);
            graph.setSize(n, (Dimension2D) nodeSizes.get(n));
            graph.setCenter(n, oc);
        }
    }

    /**
     * Resizes each representative to the union of its members' boxes, shifted by its old center,
     * and moves the members by old center minus new center. Absolute positions stay the same.
     * Example: a center x of 100 with a union from 90 to 130 gives a new center 110 and dx = -10,
     * and offset 20 becomes 10, still 120 absolute.
     */
    private void recenterGroups(final CircularGrouper rep)
    {
        for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
        {
            final Node gv = nc.node();
            final PointD inCenter = rep.getCenter(gv);


            final NodeList group = rep.getNodeGroup(gv);
            if (!group.isEmpty())
            {

                RectD gb = null;
                for (NodeCursor gc = group.cursor(); gc.ok(); gc.next())
                {
                    gb = BoxUtils.union(gb, getShiftedBox(gc.node(), inCenter));
                }
                rep.setSize(gv, gb);
                rep.setLocation(gv, gb.getCorner());

                final double dx = inCenter.getX() - rep.getCenterX(gv);
                final double dy = inCenter.getY() - rep.getCenterY(gv);

                for (NodeCursor gc = group.cursor(); gc.ok(); gc.next())
                {
                    Node entryNode = gc.node();
                    PointD orig = graph.getCenter(entryNode);
                    graph.setCenter(entryNode,orig.getX() + dx, orig.getY() + dy);
                }
            }
        }
    }

    /**
     * Treats the node rectangle as relative to the representative and places it around inCenter.
     */
    private RectD getShiftedBox(Node node, PointD inCenter)
    {
        RectD box = graph.getRectangle(node);
        return new RectD(inCenter.getX() + box.getX(), inCenter.getY() + box.getY(), box.getWidth(), box.getHeight());
    }


    /**
     * One SubLayouter, given the node and edge orders from the router's last run, lays out the
     * representative graph twice in a row.
     */
    private void runSubLayouter(CircularGrouper rep, EdgeRouter routing)
    {
        SubLayouter sub = new SubLayouter();
        sub.setEdgeOrder(routing.getEdgeOrder());
        sub.setNodeOrder(routing.getNodeOrder());

        sub.doLayout(rep);
        sub.doLayout(rep);
    }

    /**
     * First gives every representative a reference point: the average center of its members, or,
     * for an empty group, the average of its predecessors' points. Each out-edge then gets the
     * angle from that point towards its target's point, lifted by 2π whenever it falls below the
     * angle towards the parent, or π for a node without in-edges.
     */
    private void computeEdgeAngles(CircularGrouper rep, EdgeMap baseAngles)
    {
        final PointD[] pts = new PointD[rep.N()];
        for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
        {
            Node inNode = nc.node();
            NodeList inCycle = rep.getNodeGroup(inNode);
            PointD ct = pts[inNode.index()];
            if (ct == null)
            {
                if (inCycle.size() > 0)
                {
                    pts[inNode.index()] = averageCenter(inCycle);
                }
                else
                {
                    //determine average of the centers of the predecessors
                    double dx = 0;
                    double dy = 0;
                    int n = 0;
                    for (EdgeCursor ec = inNode.inEdges(); ec.ok(); ec.next(), n++)
                    {
                        Node ref = ec.edge().opposite(inNode);
                        ct = pts[ref.index()];
                        if (ct == null)
                        {
                            pts[ref.index()] = averageCenter(rep.getNodeGroup(ref));
                        }
                        dx += pts[ref.index()].getX();
                        dy += pts[ref.index()].getY();
                    }
                    pts[inNode.index()] = new PointD(dx / n, dy / n);
                }
            }
        }

        for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
        {
            Node inNode = nc.node();
            PointD ct = pts[inNode.index()];
            double dx = ct.getX();
            double dy = pts[inNode.index()].getY();
            //determine portion of the connected edges
            for (Edge e = inNode.firstOutEdge(); e != null; e = e.nextOutEdge())
            {
                EdgeList subEdges = rep.getEdgeSubedges(e);
                NodeList outCycle = new NodeList();

                for (EdgeCursor ec = subEdges.edgeCursor(); ec.ok(); ec.next())
                {
                    Edge se = ec.edge();
                    Node sourceOfSubEdge = se.source();
                    Node targetOfSubEdge = se.target();
                    Node rep2 = rep.getRepresentative(sourceOfSubEdge);
                    if (rep2 == inNode)
                    {
                        outCycle.add(sourceOfSubEdge);
                    }
                    else
                    {
                        outCycle.add(targetOfSubEdge);
                    }
                }

                PointD parent = inNode.inDegree() > 0 ? pts[inNode.parentEdge().source().index()] : null;
                double startAngle = parent == null ? Math.PI : Math.atan2(parent.getY() - dy, parent.getX() - dx);

                double endX = pts[e.target().index()].getX();
                double endAngle = Math.atan2(pts[e.target().index()].getY() - dy, endX - dx);

                // This keeps every stored angle within [start, start + 2π). Example: start π/2 and
                // end −π/2 give 3π/2.
                if (endAngle < startAngle)
                {
                    endAngle += 2 * Math.PI;
                }
                baseAngles.setDouble(e, endAngle);
            }
        }
    }

    /**
     * Each node receives an AngleComparator built with root as its reference node. It orders edges
     * by baseAngles and breaks ties with secondaryAngles.
     */
    void sortEdgesByAngle(Graph rep, EdgeMap baseAngles, EdgeMap secondaryAngles, Node root)
    {
        Comparator ecmp = new AngleComparator(baseAngles, secondaryAngles, root);
        for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
        {
            Node n = nc.node();
            n.accept(ecmp);
        }
    }

    /**
     * Only groups with several members are turned. The loop walks the out-edges in their sorted
     * order and measures gaps from 0. The wrap gap to 360 wins when it is larger. Example: 10, 100
     * and 120 give an inner best of 90, but 240 > 90, so middle = 240 and the angles become 130,
     * 220 and 240. Returns middle, or 0 when nothing turns.
     */
    double spreadEdgeAngles(CircularGrouper rep, Node node, EdgeMap angles, EdgeMap baseAngles)
    {
        if (rep.getNodeGroup(node).size() > 1)
        {
            // find the biggest gap between consecutive edge angles
            double lastEnd = 0;
            double biggest = 0;
            double middle = 0;
            for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
            {
                double f = angles.getDouble(ec.edge());
                double df = f - lastEnd;
                if (df > biggest)
                {
                    biggest = f - lastEnd;
                    middle = (lastEnd + f) / 2;
                }
                lastEnd = f;
            }
            if (360 - lastEnd > biggest)
            {
                middle = (360 + lastEnd) / 2;
            }

            rotateAround(rep, node, middle);
            for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
            {
                Edge e = ec.edge();
                double f = angles.getDouble(e) - middle;
                while (f < 0)
                {
                    f += 360;
                }
                angles.setDouble(e, f);
                if (sortEdges)
                {
                    // Base angles are kept in radians and shift by the same turn, so the
                    // tie-breaking order stays consistent.
                    baseAngles.setDouble(e, baseAngles.getDouble(e)-Math.toRadians(middle));
                }
            }
            node.accept(new AngleComparator(angles, baseAngles, node));
            return middle;
        }
        return 0;
    }

    /**
     * Follows out-edges recursively from node. Each child group is turned by the direction from
     * the parent's center to its own, plus its stored in-angle when one exists, and then the
     * child's subtree is handled the same way.
     */
    void rotateBranch(CircularGrouper rep, Node node, NodeMap inAngles)
    {
        PointD center = rep.getCenter(node);
        for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
        {
            Node next = ec.edge().target();
            final PointD c2 = rep.getCenter(next);
            final double dx = c2.getX() - center.getX();
            double angle = GeometryUtils.normalize(Math.atan2(c2.getY() - center.getY(), dx));
            if (inAngles.get(next) != null)
            {
                angle += inAngles.getDouble(next);
            }
            rotateAround(rep, next, angle);
            rotateBranch(rep, next, inAngles);
        }
    }

    /**
     * Rotates member offsets about (0,0), which is the representative center while coordinates are
     * still relative. Groups of at most one member stay as they are. Example: (10,0) turned a
     * quarter turn gives (0,10).
     */
    void rotateAround(CircularGrouper rep, Node node, double angle)
    {
        final double a = GeometryUtils.normalizeAngle(angle);
        final NodeList cycle = rep.getNodeGroup(node);
        if (cycle.size() <= 1)
        {
            return;
        }
        for (NodeCursor nc = cycle.cursor(); nc.ok(); nc.next())
        {
            Node gc = nc.node();
            double gx = graph.getCenterX(gc);
            double gy = graph.getCenterY(gc);
            double cosa = Math.cos(a);
            double sina = Math.sin(a);
            graph.setCenter(gc, gx * cosa - sina * gy, gx * sina + cosa * gy);
        }
    }

    /**
     * Logs every representative's in-angle and the angle of each of its out-edges.
     */
    private void dumpAngles(Graph rep, Object string, EdgeMap angles, NodeMap inAngles)
    {
        Logger.log(string);
        Logger.log("nodes: " + rep.nodeCount());
        for (NodeCursor nc = rep.nodes(); nc.ok(); nc.next())
        {
            final Node n = nc.node();
            Logger.log(n + " inAngle: " + inAngles.get(n));
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next())
            {
                Edge edge = ec.edge();
                Node target = edge.target();
                Logger.log(" >edge to "+ target +" outAngle: "+angles.get(edge));
            }
        }
    }

    /**
     * Logs the node and edge counts, followed by each node and edge.
     */
    private void dumpGraph(Graph rep, Object string)
    {
        Logger.log(string);
        Logger.log("nodes: "+rep.nodeCount());
        for (NodeCursor nc = rep.nodes() ; nc.ok() ; nc.next()) {
            Logger.log(nc.node());
        }
        Logger.log("edges: "+rep.edgeCount());
        for (EdgeCursor rc = rep.edges() ; rc.ok() ; rc.next()) {
            Logger.log(rc.edge());
        }
    }



    /**
     * Keeps a label box as an offset from its node's center, taken when the box is created.
     * getAbsoluteBox rebuilds it from the node's current center, so the box follows the node
     * through every placement step. createLabelBoxes passes null as owner.
     */
    class NodeLabelBox {

        // box relative to the center of the node
        private RectD relativeBox;
        private Node owner;
        private Node node;

        public NodeLabelBox(Node owner, Node node, RectD box) {
            this.owner = owner;
            this.node = node;
            final PointD center = graph.getCenter(node);
            // Example: node center (50,50) and label (60,40,20,10) give the relative box
            // (10,-10,20,10).
            this.relativeBox = new RectD(box.getX() - center.getX(), box.getY() - center.getY(), box.getWidth(), box.getHeight());
        }

        public Node getNode() {
            return node;
        }

        public RectD getRelativeBox() {
            return relativeBox;
        }

        public RectD getAbsoluteBox() {
            final PointD center = graph.getCenter(node);
            return new RectD(center.getX() + relativeBox.getX(), center.getY() + relativeBox.getY(), relativeBox.getWidth(), relativeBox.getHeight());
        }

        public Node getOwner() {
            return owner;
        }
    }


    /**
     * Maps each graph node index to its representative's index, so propagateAngles can tell which
     * end of a sub-edge lies in the current group. The array is sized by the graph's node count.
     */
    void computeAnglesFrom(CircularGrouper rep, EdgeMap outAngles, NodeMap inAngles)
    {
        int[] nodeProxyMap = new int[graph.nodeCount()];

        NodeCursor nc = rep.nodes();
        for (; nc.ok(); nc.next())
        {
            Node node = nc.node();
            NodeCursor gc = rep.getNodeGroup(node).cursor();
            for (; gc.ok(); gc.next())
            {
                Node node2 = gc.node();
                nodeProxyMap[node2.index()] = node.index();
            }
        }

        propagateAngles(rep, rep.getRoot(), nodeProxyMap, outAngles, inAngles);
    }

    /**
     * For each out-edge, member centers are summed over its sub-edges, with x negated and y kept.
     * The side in start's group gives the edge angle relative to start's in-angle, wrapped
     * non-negative by adding 360. The far side gives the target's in-angle, and the walk then
     * recurses into the target. Zero sums leave the entry unset.
     */
    void propagateAngles(CircularGrouper rep, Node start, int[] nodeProxyMap, EdgeMap relativeAngles, NodeMap inangles)
    {
        final int si = start.index();
        double inangle = inangles.getDouble(start);

        for (EdgeCursor ec = start.outEdges(); ec.ok(); ec.next())
        {
            Edge e = ec.edge();
            EdgeList subEdges = rep.getEdgeSubedges(e);

            int nodeCount = rep.getNodeGroup(e.target()).size();
            int maxTotalSize = 5;

            // When the target group has more than five members and there is one sub-edge per
            // member, the first sub-edge is removed from the list the grouper returned before
            // summing.
            if (nodeCount > maxTotalSize && subEdges.size() == nodeCount)
            {
                subEdges.remove(0);
            }

            double tx = 0;
            double ty = 0;
            double sx = 0;
            double sy = 0;
            for (EdgeCursor ec2 = subEdges.edgeCursor(); ec2.ok(); ec2.next())
            {
                Edge e2 = ec2.edge();
                Node sn;
                Node tn;
                if (nodeProxyMap[e2.source().index()] == si)
                {
                    sn = e2.source();
                    tn = e2.target();
                }
                else
                {
                    sn = e2.target();
                    tn = e2.source();
                }
                sx -= graph.getCenterX(sn);
                sy += graph.getCenterY(sn);
                tx -= graph.getCenterX(tn);
                ty += graph.getCenterY(tn);
            }
            if (sx != 0 || sy != 0)
            {
                // atan2 receives (Σy, −Σx). For example, a single member at (10,0) gives atan2(0,
                // −10) = π before normalizing.
                double a = GeometryUtils.normalize(Math.atan2(sy, sx)) - inangle;
                while (a < 0)
                {
                    a += 360;
                }
                relativeAngles.setDouble(e, a);
            }
            if (tx != 0 || ty != 0)
            {
                double finalAngle = GeometryUtils.normalize(Math.atan2(ty, tx));
                if (finalAngle < 0)
                {
                    finalAngle += 360;
                }
                inangles.setDouble(e.target(), finalAngle);
            }
            propagateAngles(rep, e.target(), nodeProxyMap, relativeAngles, inangles);
        }
    }


    public void doLayout(LayoutGraph layoutGraph)
    {
        // The flag value is handed to the component layouter only when sorting is on and that
        // layouter is a ComponentLayouter.
        if (sortEdges && isComponentLayouterEnabled())
        {
            if (getComponentLayouter() instanceof ComponentLayouter)
            {
                ((ComponentLayouter) getComponentLayouter()).setFlags((byte) 96);
            }
        }

        // For the grouped style, the component layouter is wrapped in a delegating
        // ComponentWrapper, and the core layouter's own component handling is off for the run. The
        // previous layouter and flag are put back once super.doLayout returns.
        if (isComponentLayouterEnabled() && layoutStyle == STYLE_GROUPED)
        {
            CoreLayouterHolder cl = getComponentLayouter();

            boolean clEnabled = coreLayouter.isComponentLayouterEnabled();

            ComponentWrapper cw = new ComponentWrapper(cl);
            cw.setDelegating(true);
            setComponentLayouter(cw);
            coreLayouter.setComponentLayouterEnabled(false);

            super.doLayout(layoutGraph);

            coreLayouter.setComponentLayouterEnabled(clEnabled);
            setComponentLayouter(cl);
        }
        else
        {
            super.doLayout(layoutGraph);
        }
    }

    // helper

    PointD averageCenter(NodeList nodes)
    {
        double ca, cr;
        ca = cr = 0;
        if (nodes.size() > 0)
        {
            // determine center of cycle
            for (NodeCursor nc = nodes.cursor(); nc.ok(); nc.next())
            {
                Node node = nc.node();
                ca += graph.getCenterX(node);
                cr += graph.getCenterY(node);
            }
            ca = ca / nodes.size();
            cr = cr / nodes.size();
        }
        return new PointD(ca, cr);
    }

    /**
     * Adds or subtracts whole turns until the value lies in [0, 2π). Example: −π/2 gives 3π/2, and
     * 5π gives π.
     */
    static double normalizeAngle(double angle)
    {
        if (angle < 0)
        {
            for (; angle < 0; angle += 2 * Math.PI)
            {
            }
        }
        else
        {
            for (; angle >= 2 * Math.PI; angle -= 2 * Math.PI)
            {
            }
        }
        return angle;
    }

    /**
     * Orders edges by their value in angles. Ties fall to secondaryAngles only when sortEdges is
     * on. When e1 leaves the reference node, both secondary values are normalized, and those below
     * the direction opposite e1's angle get an extra 2π. Example: a primary of π/2 puts the cut at
     * 3π/2, so a secondary 5 sorts before 0.5, which becomes 0.5 + 2π.
     */
    class AngleComparator implements Comparator
    {
        EdgeMap angles;
        EdgeMap secondaryAngles;
        Node node;

        AngleComparator(EdgeMap angles, EdgeMap secondaryAngles, Node n)
        {
            this.angles = angles;
            this.secondaryAngles = secondaryAngles;
            this.node = n;
        }

        public int compare(Object o1, Object o2)
        {
            Edge e1 = (Edge) o1;
            Edge e2 = (Edge) o2;
            int cr = NumberComparator.compare(angles.getDouble(e1), angles.getDouble(e2));
            if (cr != 0)
            {
                return cr;
            }

            if (sortEdges)
            {
                double angle1 = secondaryAngles.getDouble(e1);
                double angle2 = secondaryAngles.getDouble(e2);
                if (e1.source() == node)
                {
                    double minAngle = normalizeAngle(
                            GeometryUtils.normalizeAngle(angles.getDouble(e1)) + Math.PI);
                    angle1 = normalizeAngle(angle1);
                    angle2 = normalizeAngle(angle2);
                    if (angle1 < minAngle)
                    {
                        angle1 += 2 * Math.PI;
                    }
                    if (angle2 < minAngle)
                    {
                        angle2 += 2 * Math.PI;
                    }
                }
                if (angle1 > angle2)
                {
                    return 1;
                }
                return angle2 > angle1 ? -1 : 0;
            }

            return 0;
        }
    }

    /**
     * Pairs the widened box seen by the sweep with the original box used for distances. It also
     * keeps the owning node and a kind. EDGE_KIND marks label boxes.
     */
    static class BoxEntry implements BoxItem
    {
        static final byte NODE_KIND = 0;
        static final byte EDGE_KIND = 1;

        private RectD box;
        private RectD originalBox;
        private Node node;
        private byte kind;

        BoxEntry(RectD experimentalBox, RectD originalBox, Node item, byte kind)
        {
            this.box = experimentalBox;
            this.originalBox = originalBox;
            this.node = item;
            this.kind = kind;
        }


        public boolean isNodeKind()
        {
            return kind == NODE_KIND;
        }

        public Node getNode()
        {
            return node;
        }

        public RectD getOriginalBox()
        {
            return originalBox;
        }

        public RectD getBox()
        {
            return box;
        }
    }

    /**
     * Ignores pairs from the same node and pairs where neither node is flagged as moving. Two node
     * boxes must be at least nodeSpacing apart, and any pair involving a label at least minSpacing
     * apart. Once set, overlapFound stays true. Example: with spacing 10, node boxes 8 apart count
     * as an overlap.
     */
    static class OverlapChecker implements Sweep.PairVisitor
    {
        private boolean overlapFound = false;

        private double nodeSpacing;
        private double minSpacing;
        /**
         * The reference map from placeGroupNodes, true for the nodes being moved.
         */
        private NodeMap flags;

        OverlapChecker(double nodeSpacing, double minSpacing, NodeMap flags)
        {
            this.nodeSpacing = nodeSpacing;
            this.minSpacing = minSpacing;
            this.flags = flags;
        }

        public boolean hasOverlap()
        {
            return overlapFound;
        }

        public void check(Object object1, Object object2)
        {
            BoxEntry entry1 = (BoxEntry) object1;
            BoxEntry entry2 = (BoxEntry) object2;
            // only entries of different nodes, at least one of them flagged
            if (entry1.getNode() != entry2.getNode())
            {
                if (flags.getBool(entry1.getNode()) || flags.getBool(entry2.getNode()))
                {
                    double d = BoxUtils.distance(entry1.getOriginalBox(), entry2.getOriginalBox());
                    if (entry1.isNodeKind() && entry2.isNodeKind())
                    {
                        if (d < nodeSpacing)
                        {
                            overlapFound = true;
                        }
                        return;
                    }
                    if (d < minSpacing )
                    {
                        overlapFound = true;
                    }
                }
            }
        }
    }
}
