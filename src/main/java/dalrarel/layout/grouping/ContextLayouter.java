/*
 * Lays out a grouped graph bottom-up: group nodes are visited in post-order, the content of a
 * movable group node is arranged by the layouter mapped to it or by the core layouter, and the
 * group node is then sized around its children. Before each such pass, layoutNodePorts redirects
 * edges that end inside groups onto the group nodes and offers them candidate ports;
 * restoreEdgePaths then reconnects them and records border crossings that later port choices try
 * to avoid. The core layouter then arranges the top level, moveSubtree drags nested content after
 * its group, and saved providers are restored before inter-group edges are routed. doLayout
 * creates and disposes the per-run state held in fields.
 */
package dalrarel.layout.grouping;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.ListCell;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.PortPointCursor;
import dalrarel.graph.base.PortPointList;
import dalrarel.graph.geom.LineSegment;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.PointPath;
import dalrarel.graph.geom.PointPathCursor;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.geom.SizeD;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.NodeLayout;
import dalrarel.layout.mapping.PortConstraint;
import dalrarel.layout.mapping.PortConstraintSet;
import dalrarel.layout.mapping.PortPoint;
import dalrarel.graph.progress.LayoutTracker;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.ObjectDataProvider;

/**
 * The inherited core layouter runs alone when GroupHierarchy reports that grouping does not apply.
 * Otherwise it lays out the top level and, when the graph has no provider under
 * GROUP_NODE_LAYOUTER_KEY, the content of group nodes as well.
 */
public class ContextLayouter extends AbstractLayoutStage {
    private LayoutGraph graph;
    /**
     * Maps a group node to its top-left location (a Point2D) as recorded right after the group was
     * laid out and resized. getNodeOffset measures later movement against it, and moveSubtree
     * clears the entry once it has shifted that group's content.
     */
    private NodeMap groupOrigins;
    /**
     * Boolean flag per edge, set once moveSubtree has shifted the edge's points, so an edge
     * reached from both of its ends is moved only once.
     */
    private EdgeMap translatedEdges;
    /**
     * Maps a node to a NodeCrossings that holds the points, relative to the node center, where
     * edge paths cross its border. restoreEdgePaths fills it, and the create*Ports methods read it
     * as peers when they cost port slots.
     */
    private NodeMap nodeCrossings;
    private boolean allowEdgeFallback = false;
    private boolean constrainPorts = true;
    /**
     * Provider taken from GROUP_NODE_LAYOUTER_KEY for the run. When it is present, only nodes it
     * maps to a non-null layouter count as group nodes; when it is absent, isGroupNode accepts
     * every node.
     */
    private DataProvider groupLayouters;
    private boolean keepCenters = false;
    /**
     * When false, isMovable accepts only hierarchy leaves. This changes which nodes are descended
     * into, laid out and given movable flags.
     */
    private boolean useAllNodes = true;
    private Layouter interEdgeLayouter;
    /**
     * Key under which layoutInterGroupEdges publishes its edge marks for the inter-edge layouter;
     * the setter rejects null.
     */
    private Object edgeSelectionKey = Layouter.SELECTED_EDGES;
    private NodeBoundsProvider nodeBoundsProvider;
    /**
     * Key of the node provider that maps group nodes to the Layouter for their content. doLayout
     * removes this provider from the graph while the stage runs and adds it back near the end.
     */
    public static final Object GROUP_NODE_LAYOUTER_KEY = "y.layout.grouping.RecursiveGroupLayouter.GROUP_NODE_LAYOUTER_DPKEY";
    /**
     * Equals the 1.0 that the create*Ports methods add to every slot except the middle one.
     * OVERLAP_COST equals the 10.0 they add when a slot lies within OVERLAP_DISTANCE, 2.0, of a
     * recorded crossing.
     */
    private static final double OFF_CENTER_COST = 1.0;
    private static final double OVERLAP_COST = 10.0;
    /**
     * Shared EmptyLayouter. Mapping a group node to it in the group-layouter provider keeps the
     * node a group node, since its entry is non-null, but runs no layout on its content; the node
     * is still resized around its children.
     */
    public static final Layouter noOpLayouter = new EmptyLayouter();
    /**
     * Equals the 0.1 tolerance that containsPoint adds on each side of a node.
     */
    private static final double EPSILON = 0.1;
    /**
     * Movable-flag, group-of and group-owner providers found on the graph at the start.
     * saveProviders detaches them and restoreSavedProviders puts them back. Meanwhile,
     * addGroupProviders builds temporary providers that read savedGroupOf.
     */
    private DataProvider savedGroupOf;
    private DataProvider savedGroupOwner;
    private DataProvider savedMovableFlags;
    /**
     * Node centers captured before any layout when keepCenters is set. centerGroupNodes copies
     * them back before a pass runs.
     */
    private NodeMap savedCenters;
    /**
     * Maps an edge to the node its source or target was attached to before layoutNodePorts
     * redirected that end to a group node. restoreEdgePaths reconnects the end to this node.
     */
    private Map sourceOrigins;
    private Map targetOrigins;
    /**
     * Relative port points, recorded before any layout, of edges whose port constraint reports
     * isConstrained. applyPortPoints writes them back at the end.
     */
    private Map sourcePortPoints;
    private Map targetPortPoints;
    /**
     * Port constraint providers found at the start. When constrainPorts is on, they are detached
     * while this stage's port-point providers are in place, and restoreProviders re-adds them.
     */
    private DataProvider sourcePortConstraints;
    private DataProvider targetPortConstraints;
    /**
     * Port-point providers present at the start. They are replaced by sourceBends and targetBends
     * during the run, and afterwards restored, or the key is removed if there were none.
     */
    private DataProvider savedSourcePortPoints;
    private DataProvider savedTargetPortPoints;
    /**
     * Per edge, PortPointList copies of the collected source and target bends. getEdgeOffsets
     * expands them into candidate ports.
     */
    private EdgeMap sourcePortLists;
    private EdgeMap targetPortLists;
    /**
     * Per edge, the bend collections that are registered as the port-point providers.
     * layoutNodePorts overwrites an entry with the candidate list of a redirected end.
     */
    private EdgeMap sourceBends;
    private EdgeMap targetBends;
    /**
     * Node degrees taken before any edge is redirected. The create*Ports methods size their slot
     * rows from these values, so reconnections do not change slot counts.
     */
    private NodeMap nodeDegrees;
    /**
     * Maps a node to a PortSlots that holds the newest candidate row generated for each side.
     */
    private NodeMap portSlots;
    /**
     * Maps a group node to the PortConstraintSet built by layoutNodePorts. This map is published
     * under NODE_PORT_SET_KEY only when the graph had no provider there.
     */
    private NodeMap portSets;
    private static final double OVERLAP_DISTANCE = 2.0;

    /**
     * Starts with no core layouter and a GroupAlignmentBoundsCalculator. Without a group-layouter
     * provider, doLayout then only fits group nodes around their content and lays out neither the
     * top level nor any content.
     */
    public ContextLayouter() {
        this(null, new GroupAlignmentBoundsCalculator());
    }

    public ContextLayouter(Layouter coreLayouter) {
        this(coreLayouter, new GroupAlignmentBoundsCalculator());
    }

    /**
     * The core layouter may be null; doLayout then skips each pass that would use it, but group
     * bounds are still computed.
     */
    public ContextLayouter(Layouter coreLayouter, NodeBoundsProvider provider) {
        this.setCoreLayouter(coreLayouter);
        this.nodeBoundsProvider = provider;
    }

    public boolean isKeepCenters() {
        return this.keepCenters;
    }

    /**
     * When set, the centers saved at the start of doLayout are written back to descendants before
     * each group pass and before the root pass.
     */
    public void setKeepCenters(boolean keep) {
        this.keepCenters = keep;
    }

    public boolean isAllowEdgeFallback() {
        return this.allowEdgeFallback;
    }

    /**
     * When set, getEdgeOffsets offers full slot rows on four sides for an end that has no bend
     * list, instead of returning null.
     */
    public void setAllowEdgeFallback(boolean allowEdgeFallback) {
        this.allowEdgeFallback = allowEdgeFallback;
    }

    public boolean isConstrainPorts() {
        return this.constrainPorts;
    }

    /**
     * Controls both whether bend collections are extended through GroupEdgeUtil and whether the
     * port constraint providers are detached for the run.
     */
    public void setConstrainPorts(boolean constrainPorts) {
        this.constrainPorts = constrainPorts;
    }

    public boolean isUseAllNodes() {
        return this.useAllNodes;
    }

    public void setUseAllNodes(boolean useAllNodes) {
        this.useAllNodes = useAllNodes;
    }

    public Layouter getInterEdgeLayouter() {
        return this.interEdgeLayouter;
    }

    /**
     * When null, layoutInterGroupEdges only shifts edge ends that lie outside their nodes.
     */
    public void setInterEdgeLayouter(Layouter interEdgeLayouter) {
        this.interEdgeLayouter = interEdgeLayouter;
    }

    public Object getEdgeSelectionKey() {
        return this.edgeSelectionKey;
    }

    public void setEdgeSelectionKey(Object edgeSelectionKey) {
        // The key is used directly as a data-provider key in layoutInterGroupEdges, so null is
        // refused here.
        if (edgeSelectionKey == null) {
            throw new IllegalArgumentException("null");
        }
        this.edgeSelectionKey = edgeSelectionKey;
    }

    public boolean canLayout(LayoutGraph graph) {
        // Accepts any non-null graph; doLayout itself falls back to the core layouter when
        // grouping is not applicable.
        return graph != null;
    }

    private boolean isGroupNode(Node group) {
        // Without a provider, every node counts as a group node, leaves included; with one, only
        // nodes that have a non-null layouter entry count.
        if (this.groupLayouters != null) {
            return this.groupLayouters.get(group) != null;
        }
        return true;
    }

    /**
     * Writes saved centers back to the group's descendants, breadth-first from its children. The
     * walk goes deeper only through movable nodes that are not group nodes; a nested group node
     * gets its own center restored, but its content is not visited. Nodes that have no saved
     * center are skipped.
     */
    private void centerGroupNodes(Node group, GroupHierarchy hierarchy) {
        boolean flag = GroupHierarchy.FLAG;
        NodeList queue = new NodeList(hierarchy.children(group));
        while (!queue.isEmpty()) {
            Node child = queue.removeFirst();
            if (this.isMovable(child, hierarchy) && !this.isGroupNode(child)) {
                queue.addAll(hierarchy.children(child));
            }
            PointD center = (PointD) this.savedCenters.get(child);
            if (center == null) {
                continue;
            }
            this.graph.setCenter(child, center);
            if (flag) break;
        }
    }

    private boolean isMovable(Node group, GroupHierarchy hierarchy) {
        // Requires membership in the hierarchy's groups; with useAllNodes off, the node must also
        // be a leaf.
        return hierarchy.isGroupMember(group) && (this.isUseAllNodes() || hierarchy.isLeaf(group));
    }

    /**
     * Labels the descendants of group with tags. A movable group node gives its children itself as
     * their tag, a movable non-group node passes the current tag down, and children of non-movable
     * nodes are not visited. Each visited node therefore carries its nearest enclosing movable
     * group node, or the caller's tag at top level.
     */
    private void propagateValue(Node group, Object tag, NodeMap map, GroupHierarchy hierarchy) {
        boolean flag = GroupHierarchy.FLAG;
        NodeCursor nc = hierarchy.children(group).cursor();
        while (nc.ok()) {
            Node ncur = nc.current();
            map.set(ncur, tag);
            if (this.isMovable(ncur, hierarchy)) {
                if (this.isGroupNode(ncur)) {
                    this.propagateValue(ncur, ncur, map, hierarchy);
                    if (flag) {
                        this.propagateValue(ncur, tag, map, hierarchy);
                    }
                } else {
                    this.propagateValue(ncur, tag, map, hierarchy);
                }
            }
            nc.next();
            if (flag) break;
        }
    }

    private Layouter getLayouterFor(Node group) {
        // doLayout asks for group nodes, which with a provider present have non-null entries.
        // Passing null selects the core layouter, which is how the root layouter is chosen.
        if (this.groupLayouters != null && group != null) {
            return (Layouter) this.groupLayouters.get(group);
        }
        return this.getCoreLayouter();
    }

    /**
     * Builds the per-edge bend collections from GroupEdgeUtil for the source and target ends, and
     * extends them when constrainPorts is on. The collections are then published as the port-point
     * providers, which replaces the providers that initMaps saved, so initMaps must run first.
     */
    private void createEdgeBendMaps() {
        boolean flag = GroupHierarchy.FLAG;
        this.sourcePortLists = this.graph.createEdgeMap();
        this.targetPortLists = this.graph.createEdgeMap();
        this.sourceBends = this.graph.createEdgeMap();
        this.targetBends = this.graph.createEdgeMap();
        EdgeCursor ec = this.graph.edges();
        boolean constrain;
        while (true) {
            if (ec.ok()) {
                Edge ed = ec.current();
                Collection lst = GroupEdgeUtil.collectEdgeBends(this.graph, ed, true);
                constrain = this.constrainPorts;
                if (flag) break;
                if (constrain) {
                    lst = GroupEdgeUtil.extendEdgeBends(this.graph, ed, lst, true);
                }
                Collection lst2 = GroupEdgeUtil.collectEdgeBends(this.graph, ed, false);
                if (this.constrainPorts) {
                    lst2 = GroupEdgeUtil.extendEdgeBends(this.graph, ed, lst2, false);
                }
                // For an inter-group edge, a null or empty side is replaced by a fresh list, so
                // pairEdgeBends gets two lists to match.
                if (ed.isInterGroup()) {
                    if (lst == null || lst.isEmpty()) {
                        lst = new ArrayList(1);
                    }
                    if (lst2 == null || lst2.isEmpty()) {
                        lst2 = new ArrayList(1);
                    }
                    GroupEdgeUtil.pairEdgeBends(this.graph, ed, lst, lst2);
                }
                this.sourceBends.set(ed, lst);
                this.targetBends.set(ed, lst2);
                // A null collection leaves no port list, so getEdgeOffsets falls back or returns
                // null for that end.
                if (lst != null) {
                    this.sourcePortLists.set(ed, new PortPointList(lst));
                }
                if (lst2 != null) {
                    this.targetPortLists.set(ed, new PortPointList(lst2));
                }
                ec.next();
                if (!flag) continue;
            }
            // From here the graph's port points come from this stage's maps. When constrainPorts
            // is on, the constraint providers are detached so they do not compete with these port
            // points; restoreProviders reverses these steps.
            this.graph.addDataProvider(PortPoint.SOURCE_PORT_POINTS_KEY, this.sourceBends);
            this.graph.addDataProvider(PortPoint.TARGET_PORT_POINTS_KEY, this.targetBends);
            if (this.sourcePortConstraints != null && this.constrainPorts) {
                this.graph.removeDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
            }
            // Without a target constraint provider there is nothing to detach on the target side.
            if (this.targetPortConstraints == null) {
                return;
            }
            constrain = this.constrainPorts;
            break;
        }
        if (constrain) {
            this.graph.removeDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
        }
    }

    /**
     * Reverses createEdgeBendMaps. It restores the saved port-point providers, or removes the keys
     * if there were none, and re-adds the constraint providers under the same constrainPorts
     * condition that removed them. It then disposes the four edge maps.
     */
    private void restoreProviders() {
        boolean flag = GroupHierarchy.FLAG;
        if (this.savedSourcePortPoints != null) {
            this.graph.addDataProvider(PortPoint.SOURCE_PORT_POINTS_KEY, this.savedSourcePortPoints);
            if (flag) {
                this.graph.removeDataProvider(PortPoint.SOURCE_PORT_POINTS_KEY);
            }
        } else {
            this.graph.removeDataProvider(PortPoint.SOURCE_PORT_POINTS_KEY);
        }
        this.graph.disposeEdgeMap(this.sourceBends);
        if (this.savedTargetPortPoints != null) {
            this.graph.addDataProvider(PortPoint.TARGET_PORT_POINTS_KEY, this.savedTargetPortPoints);
            if (flag) {
                this.graph.removeDataProvider(PortPoint.TARGET_PORT_POINTS_KEY);
            }
        } else {
            this.graph.removeDataProvider(PortPoint.TARGET_PORT_POINTS_KEY);
        }
        this.graph.disposeEdgeMap(this.targetBends);
        if (this.sourcePortConstraints != null && this.constrainPorts) {
            this.graph.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY, this.sourcePortConstraints);
        }
        if (this.targetPortConstraints != null && this.constrainPorts) {
            this.graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, this.targetPortConstraints);
        }
        this.graph.disposeEdgeMap(this.sourcePortLists);
        this.graph.disposeEdgeMap(this.targetPortLists);
    }

    /**
     * Runs the grouped layout if GroupHierarchy accepts the graph; otherwise control drops through
     * to the plain core layouter call at the end.
     */
    public void doLayout(LayoutGraph graph) {
        boolean flag = GroupHierarchy.FLAG;
        this.graph = graph;
        if (GroupHierarchy.isApplicable(graph)) {
            // The provider is detached for the run and re-added after inter-group routing.
            this.groupLayouters = graph.getDataProvider(GROUP_NODE_LAYOUTER_KEY);
            if (this.groupLayouters != null) {
                graph.removeDataProvider(GROUP_NODE_LAYOUTER_KEY);
            }
            // Each node starts with empty crossing lists, which restoreEdgePaths fills after each
            // pass.
            this.nodeCrossings = graph.createNodeMap();
            NodeCursor nc = graph.nodes();
            while (nc.ok()) {
                this.nodeCrossings.set(nc.current(), new NodeCrossings());
                nc.next();
                if (flag) {
                    return;
                }
                if (flag) break;
            }
            GroupHierarchy hierarchy = new GroupHierarchy(graph);
            this.initMaps();
            this.groupOrigins = graph.createNodeMap();
            NodeMap groupTags = graph.createNodeMap();
            Object localTag = new Object();
            // localTag is a fresh object, so top-level nodes get a label that no group node
            // matches. collectInterGroupEdges later compares these labels.
            this.propagateValue(hierarchy.root(), localTag, groupTags, hierarchy);
            GroupEdgeBuilder groupEdgeBuilder = new GroupEdgeBuilder(graph, hierarchy);
            this.savedCenters = graph.createNodeMap();
            // Centers are saved before any layouter moves a node.
            if (this.keepCenters) {
                this.saveCenters();
            }
            // The order matters. saveProviders detaches the group keys, recordPortPoints reads the
            // constraints captured by initMaps, and createEdgeBendMaps replaces the port-point
            // providers that initMaps already saved.
            this.saveProviders();
            this.recordPortPoints();
            this.createEdgeBendMaps();
            // The degrees are snapshotted before layoutNodePorts starts redirecting edges, so slot
            // counts reflect the original attachments.
            this.nodeDegrees = graph.createNodeMap();
            this.portSlots = graph.createNodeMap();
            NodeCursor ncursor = graph.nodes();
            while (true) {
                if (ncursor.ok()) {
                    Node nd = ncursor.current();
                    this.nodeDegrees.setInt(nd, nd.degree());
                    this.portSlots.set(nd, new PortSlots());
                    ncursor.next();
                    if (flag) break;
                    if (!flag) continue;
                }
                this.portSets = graph.createNodeMap();
                break;
            }
            // The stage's port sets are published only if the graph has none, and the key is
            // removed afterwards only in that case.
            DataProvider previousPortSets = graph.getDataProvider(PortConstraintSet.NODE_PORT_SET_KEY);
            if (previousPortSets == null) {
                graph.addDataProvider(PortConstraintSet.NODE_PORT_SET_KEY, this.portSets);
            }
            this.translatedEdges = graph.createEdgeMap();
            // Post-order puts children before parents, so nested groups are already laid out and
            // sized when an enclosing group's layouter runs.
            NodeList groupNodes = hierarchy.postOrder(hierarchy.root());
            LayoutTracker tracker = LayoutTracker.attach(graph);
            ListCell cell = groupNodes.firstCell();
            Layouter layouter;
            while (true) {
                if (cell != null) {
                    Node groupNode = (Node) cell.value();
                    layouter = this;
                    if (flag) break;
                    // A pass for a movable group node does the following in order: it redirects
                    // crossing edges and offers ports, optionally restores saved centers,
                    // publishes temporary movable flags, runs the layouter and withdraws the
                    // flags.
                    if (this.isMovable(groupNode, hierarchy) && this.isGroupNode(groupNode)) {
                        tracker.step();
                        Layouter groupLayouter = this.getLayouterFor(groupNode);
                        groupEdgeBuilder.layoutGroup(groupNode);
                        if (groupLayouter != null) {
                            this.layoutNodePorts(hierarchy);
                            if (this.keepCenters) {
                                this.centerGroupNodes(groupNode, hierarchy);
                            }
                            this.addGroupProviders(hierarchy);
                            groupLayouter.doLayout(graph);
                            this.removeGroupProviders();
                        }
                        // The group node is resized and placed to the bounds the provider computes
                        // from its children. It is unhidden in either branch so that the enclosing
                        // pass sees it.
                        if (this.nodeBoundsProvider != null) {
                            Rectangle2D bounds = this.nodeBoundsProvider.computeBounds(graph, groupNode, hierarchy.children(groupNode));
                            graph.unhide(groupNode);
                            graph.setSize(groupNode, bounds.getWidth(), bounds.getHeight());
                            graph.setLocation(groupNode, bounds.getX(), bounds.getY());
                            if (flag) {
                                graph.unhide(groupNode);
                            }
                        } else {
                            graph.unhide(groupNode);
                        }
                        if (groupLayouter != null) {
                            // The location recorded here is the baseline against which moveSubtree
                            // and getNodeOffset measure how far later passes move this group. The
                            // edges redirected for this pass are then reconnected.
                            NodeLayout layout = graph.getNodeLayout(groupNode);
                            this.groupOrigins.set(groupNode, new Point2D.Double(layout.getX(), layout.getY()));
                            this.restoreEdgePaths(hierarchy);
                        }
                    }
                    cell = cell.succ();
                    if (!flag) continue;
                }
                // After the post-order walk, getLayouterFor(null) yields the core layouter,
                // replacing the value assigned inside the loop, and the root is laid out with it.
                layouter = this.getLayouterFor(null);
                break;
            }
            Layouter rootLayouter = layouter;
            // The root pass repeats the group steps but does not resize anything.
            groupEdgeBuilder.layoutGroup(hierarchy.root());
            if (rootLayouter != null) {
                tracker.step();
                this.layoutNodePorts(hierarchy);
                if (this.keepCenters) {
                    this.centerGroupNodes(hierarchy.root(), hierarchy);
                }
                this.addGroupProviders(hierarchy);
                rootLayouter.doLayout(graph);
                this.removeGroupProviders();
                this.restoreEdgePaths(hierarchy);
            }
            groupEdgeBuilder.finish();
            if (rootLayouter != null) {
                // Starting at the root with zero shift leaves top-level nodes where the root
                // layouter put them. Each moved group then drags its content by its displacement
                // from its recorded origin.
                this.moveSubtree(hierarchy, hierarchy.root(), 0.0, 0.0);
            }
            // Teardown runs in reverse order of setup: first the per-run edge map, then the
            // port-point and constraint providers, then the recorded relative port points, and
            // finally the original group providers.
            graph.disposeEdgeMap(this.translatedEdges);
            this.translatedEdges = null;
            this.restoreProviders();
            this.applyPortPoints();
            this.restoreSavedProviders();
            if (previousPortSets == null) {
                graph.removeDataProvider(PortConstraintSet.NODE_PORT_SET_KEY);
            }
            // Inter-group edges are routed last, on the restored graph, using the groupTags labels
            // before that map is disposed.
            this.layoutInterGroupEdges(graph, this.collectInterGroupEdges(groupTags));
            if (this.groupLayouters != null) {
                graph.addDataProvider(GROUP_NODE_LAYOUTER_KEY, this.groupLayouters);
            }
            graph.disposeNodeMap(this.savedCenters);
            graph.disposeNodeMap(this.nodeDegrees);
            graph.disposeNodeMap(this.portSlots);
            graph.disposeNodeMap(this.portSets);
            graph.disposeNodeMap(groupTags);
            graph.disposeNodeMap(this.nodeCrossings);
            graph.disposeNodeMap(this.groupOrigins);
            this.groupOrigins = null;
            hierarchy.dispose();
            if (!flag) return;
        }
        Layouter coreLayouter = this.getCoreLayouter();
        if (coreLayouter != null) {
            coreLayouter.doLayout(graph);
        }
    }

    /**
     * Collects edges whose two ends carry different labels in groupOwner, with labels compared by
     * reference. With the groupTags map, these are edges whose ends lie under different movable
     * group nodes, or whose ends are one at top level and one inside a group.
     */
    private EdgeList collectInterGroupEdges(DataProvider groupOwner) {
        boolean flag = GroupHierarchy.FLAG;
        EdgeList interGroupEdges = new EdgeList();
        EdgeCursor ec = this.graph.edges();
        while (ec.ok()) {
            Edge ed = ec.current();
            if (groupOwner.get(ed.getSource()) != groupOwner.get(ed.getTarget())) {
                interGroupEdges.add(ed);
            }
            ec.next();
            if (flag) break;
        }
        return interGroupEdges;
    }

    /**
     * Without an inter-edge layouter, an edge goes to EdgeShifter when its absolute source point
     * lies outside the source node or its target point lies outside the target node, and the
     * method returns once the list is used up. With a layouter, the listed edges are marked true
     * in a fresh edge map under edgeSelectionKey and the layouter runs on the whole graph.
     * Subclasses may override this method.
     */
    protected void layoutInterGroupEdges(LayoutGraph graph, EdgeList edgeList) {
        boolean flag = GroupHierarchy.FLAG;
        Layouter layouter = this.getInterEdgeLayouter();
        if (layouter == null) {
            EdgeCursor ec = edgeList.cursor();
            do {
                if (!ec.ok()) {
                    return;
                }
                Edge ed = ec.current();
                NodeLayout sourceLayout = graph.getNodeLayout(ed.getSource());
                NodeLayout targetLayout = graph.getNodeLayout(ed.getTarget());
                if (!containsPoint(sourceLayout, graph.getSourcePointAbs(ed)) || !containsPoint(targetLayout, graph.getTargetPointAbs(ed))) {
                    EdgeShifter.shift(graph, ed);
                }
                ec.next();
            } while (!flag);
        }
        // Any provider already under the key is put back after the temporary selection map is
        // removed.
        DataProvider previousProvider = graph.getDataProvider(this.edgeSelectionKey);
        EdgeMap edgeSelmap = DataProviderFactory.createEdgeMap();
        EdgeCursor ec = edgeList.cursor();
        while (true) {
            if (ec.ok()) {
                edgeSelmap.setBool(ec.current(), true);
                ec.next();
                if (flag) break;
                if (!flag) continue;
            }
            graph.addDataProvider(this.edgeSelectionKey, edgeSelmap);
            layouter.doLayout(graph);
            graph.removeDataProvider(this.edgeSelectionKey);
            break;
        }
        if (previousProvider != null) {
            graph.addDataProvider(this.edgeSelectionKey, previousProvider);
        }
    }

    // true if the point lies within the node layout, allowing a small tolerance
    private static boolean containsPoint(NodeLayout nl, PointD p2) {
        // The bounds are strict and widened by 0.1 per side. For a node at x 10 with width 20, x
        // values strictly between 9.9 and 30.1 pass.
        return nl.getX() - 0.1 < p2.x && nl.getX() + nl.getWidth() + 0.1 > p2.x && nl.getY() - 0.1 < p2.y && nl.getY() + nl.getHeight() + 0.1 > p2.y;
    }

    /**
     * Moves the children of group by (dx, dy), walking them from last to first. It shifts an edge
     * of a child when the other end has group as parent or shares a common group with the child's
     * parent. For a movable child, it also shifts hierarchy out- and in-edges whose ends share no
     * common group with each other's parents. translatedEdges stops any edge from moving twice.
     */
    private void moveSubtree(GroupHierarchy hierarchy, Node group, double dx, double dy) {
        boolean flag = GroupHierarchy.FLAG;
        ListCell cell = hierarchy.children(group).lastCell();
        nextChild: while (cell != null) {
            Node child = (Node) cell.value();
            NodeLayout node = this.graph.getNodeLayout(child);
            // The child's location already includes dx and dy when the recursion below reads it.
            node.setLocation(node.getX() + dx, node.getY() + dy);
            EdgeCursor ec = child.getEdges();
            while (true) {
                boolean notdone = ec.ok();
                checkEdge: while (true) {
                    boolean check;
                    if (notdone) {
                        Edge ed = ec.current();
                        check = this.translatedEdges.getBool(ed);
                        if (!flag) {
                            if (!check) {
                                Node other = ed.getOpposite(child);
                                if (hierarchy.parent(other) == group || hierarchy.commonGroup(other, hierarchy.parent(child)) != null) {
                                    this.translateEdge(ed, dx, dy);
                                    this.translatedEdges.setBool(ed, true);
                                }
                            }
                            ec.next();
                            if (!flag) break;
                            check = this.isMovable(child, hierarchy);
                        }
                    } else {
                        check = this.isMovable(child, hierarchy);
                    }
                    if (check) {
                        ec = hierarchy.outEdges(child).cursor();
                        while (true) {
                            boolean hasEdge = false;
                            int phase;
                            if (ec.ok()) {
                                Edge ed = ec.current();
                                hasEdge = this.translatedEdges.getBool(ed);
                                if (flag) {
                                    phase = 1;
                                } else {
                                    if (!hasEdge) {
                                        Node src = ed.getSource();
                                        Node tgt = ed.getTarget();
                                        if (hierarchy.commonGroup(src, hierarchy.parent(tgt)) == null && hierarchy.commonGroup(tgt, hierarchy.parent(src)) == null) {
                                            this.translateEdge(ed, dx, dy);
                                            this.translatedEdges.setBool(ed, true);
                                        }
                                    }
                                    ec.next();
                                    if (!flag) continue;
                                    ec = hierarchy.inEdges(child).cursor();
                                    phase = 0;
                                }
                            } else {
                                ec = hierarchy.inEdges(child).cursor();
                                phase = 0;
                            }
                            while (true) {
                                if (phase != 0) {
                                    if (hasEdge) {
                                        Edge ed = ec.current();
                                        notdone = this.translatedEdges.getBool(ed);
                                        if (flag) {
                                            continue checkEdge;
                                        }
                                        if (!notdone) {
                                            Node src = ed.getSource();
                                            Node tgt = ed.getTarget();
                                            if (hierarchy.commonGroup(src, hierarchy.parent(tgt)) == null && hierarchy.commonGroup(tgt, hierarchy.parent(src)) == null) {
                                                this.translateEdge(ed, dx, dy);
                                                this.translatedEdges.setBool(ed, true);
                                            }
                                        }
                                        ec.next();
                                        if (!flag) {
                                            phase = 0;
                                            continue;
                                        }
                                    }
                                    // A movable child then moves its own content. If an origin was
                                    // recorded after the child's own pass, the content moves by
                                    // the child's displacement from it; otherwise it moves by the
                                    // same (dx, dy). For example, a group recorded at (100, 50)
                                    // and now at (160, 90) shifts its content by (60, 40). The
                                    // origin is cleared afterwards so that this displacement is
                                    // used only once.
                                    Point2D.Double origin = (Point2D.Double) this.groupOrigins.get(child);
                                    if (origin == null) {
                                        this.moveSubtree(hierarchy, child, dx, dy);
                                        if (flag) {
                                            this.moveSubtree(hierarchy, child, node.getX() - origin.x, node.getY() - origin.y);
                                        }
                                    } else {
                                        this.moveSubtree(hierarchy, child, node.getX() - origin.x, node.getY() - origin.y);
                                    }
                                    this.groupOrigins.set(child, null);
                                    break;
                                }
                                hasEdge = ec.ok();
                                phase = 1;
                            }
                            break;
                        }
                    }
                    cell = cell.pred();
                    if (flag) {
                        return;
                    }
                    continue nextChild;
                }
            }
        }
    }

    /**
     * Adds (dx, dy) to the edge layout's points, indexed from 0 to pointCount() - 1. The end nodes
     * and relative port points are not touched here.
     */
    private void translateEdge(Edge ed, double dx, double dy) {
        boolean flag = GroupHierarchy.FLAG;
        EdgeLayout el = this.graph.getEdgeLayout(ed);
        int i = 0;
        while (i < el.pointCount()) {
            PointD p2 = el.getPoint(i);
            el.setPoint(i, p2.x + dx, p2.y + dy);
            ++i;
            if (flag) break;
        }
    }

    public NodeBoundsProvider getNodeBoundsProvider() {
        return this.nodeBoundsProvider;
    }

    public void setNodeBoundsProvider(NodeBoundsProvider nodeBoundsProvider) {
        this.nodeBoundsProvider = nodeBoundsProvider;
    }

    /**
     * Reads the centers before any layouter runs, for use by centerGroupNodes when keepCenters is
     * set.
     */
    private void saveCenters() {
        boolean flag = GroupHierarchy.FLAG;
        NodeCursor nc = this.graph.nodes();
        while (nc.ok()) {
            Node nd = nc.current();
            this.savedCenters.set(nd, this.graph.getCenter(nd));
            nc.next();
            if (flag) break;
        }
    }

    /**
     * Detaching the three providers leaves group layouters with only the temporary providers from
     * addGroupProviders; restoreSavedProviders re-adds the saved ones at the end.
     */
    private void saveProviders() {
        this.savedMovableFlags = this.graph.getDataProvider(LayoutDataKeys.MOVABLE_FLAG_KEY);
        this.savedGroupOf = this.graph.getDataProvider(LayoutDataKeys.GROUP_OF_KEY);
        this.savedGroupOwner = this.graph.getDataProvider(LayoutDataKeys.GROUP_OWNER_KEY);
        this.graph.removeDataProvider(LayoutDataKeys.MOVABLE_FLAG_KEY);
        this.graph.removeDataProvider(LayoutDataKeys.GROUP_OF_KEY);
        this.graph.removeDataProvider(LayoutDataKeys.GROUP_OWNER_KEY);
    }

    private void removeGroupProviders() {
        // The movable-flag key serves as the test because addGroupProviders registers all three
        // providers together or none of them.
        if (this.graph.getDataProvider(LayoutDataKeys.MOVABLE_FLAG_KEY) != null) {
            this.graph.removeDataProvider(LayoutDataKeys.MOVABLE_FLAG_KEY);
            this.graph.removeDataProvider(LayoutDataKeys.GROUP_OF_KEY);
            this.graph.removeDataProvider(LayoutDataKeys.GROUP_OWNER_KEY);
        }
    }

    /**
     * Marks movable nodes that are not group nodes as movable, and gives their hierarchy children
     * the group-of value their parent has in the saved provider. The three providers are published
     * only if at least one node qualified.
     */
    private void addGroupProviders(GroupHierarchy hierarchy) {
        boolean flag = GroupHierarchy.FLAG;
        NodeMap moveMap = DataProviderFactory.createNodeMap();
        NodeMap groupMap = DataProviderFactory.createNodeMap();
        boolean setProviders = false;
        NodeCursor nc = this.graph.nodes();
        boolean apply;
        while (true) {
            if (nc.ok()) {
                Node nd = nc.current();
                apply = this.isMovable(nd, hierarchy);
                if (flag) break;
                nodeDone: {
                    if (apply && !this.isGroupNode(nd)) {
                        setProviders = true;
                        moveMap.setBool(nd, true);
                        NodeCursor nc2 = hierarchy.children(nd).cursor();
                        do {
                            if (!nc2.ok()) break;
                            groupMap.set(nc2.current(), this.savedGroupOf.get(nd));
                            nc2.next();
                            if (flag) break nodeDone;
                        } while (!flag);
                    }
                    nc.next();
                }
                if (!flag) continue;
            }
            apply = setProviders;
            break;
        }
        if (apply) {
            this.graph.addDataProvider(LayoutDataKeys.MOVABLE_FLAG_KEY, moveMap);
            this.graph.addDataProvider(LayoutDataKeys.GROUP_OWNER_KEY, groupMap);
            // The group-of provider reads savedGroupOf through the field at each call rather than
            // copying it.
            this.graph.addDataProvider(LayoutDataKeys.GROUP_OF_KEY, new ObjectDataProvider() {

                @Override
                public Object get(Object key) {
                    return ContextLayouter.this.savedGroupOf.get(key);
                }
            });
        }
    }

    private void restoreSavedProviders() {
        // Puts back the three providers captured by saveProviders, after removeGroupProviders has
        // withdrawn the temporary ones.
        this.graph.addDataProvider(LayoutDataKeys.MOVABLE_FLAG_KEY, this.savedMovableFlags);
        this.graph.addDataProvider(LayoutDataKeys.GROUP_OF_KEY, this.savedGroupOf);
        this.graph.addDataProvider(LayoutDataKeys.GROUP_OWNER_KEY, this.savedGroupOwner);
    }

    /**
     * Stores the relative source and target points of edges whose port constraint is constrained,
     * so that applyPortPoints can put them back after the layouters may have moved them.
     */
    private void recordPortPoints() {
        boolean flag = GroupHierarchy.FLAG;
        EdgeCursor ec = this.graph.edges();
        while (ec.ok()) {
            Edge ed = ec.current();
            if (this.sourcePortConstraints != null && this.isMarked(ed, this.sourcePortConstraints)) {
                this.sourcePortPoints.put(ed, this.graph.getSourcePointRel(ed));
            }
            if (this.targetPortConstraints != null && this.isMarked(ed, this.targetPortConstraints)) {
                this.targetPortPoints.put(ed, this.graph.getTargetPointRel(ed));
            }
            ec.next();
            if (flag) break;
        }
    }

    /**
     * A recorded relative port point is written back only when compareTo reports a difference from
     * the current one.
     */
    private void applyPortPoints() {
        boolean flag = GroupHierarchy.FLAG;
        EdgeCursor ec = this.graph.edges();
        while (ec.ok()) {
            Edge ed = ec.current();
            PointD pd2 = (PointD) this.sourcePortPoints.get(ed);
            if (pd2 != null && this.graph.getSourcePointRel(ed).compareTo(pd2) != 0) {
                this.graph.setSourcePointRel(ed, pd2);
            }
            PointD pd = (PointD) this.targetPortPoints.get(ed);
            if (pd != null && this.graph.getTargetPointRel(ed).compareTo(pd) != 0) {
                this.graph.setTargetPointRel(ed, pd);
            }
            ec.next();
            if (flag) break;
        }
    }

    /**
     * Fresh maps are created for each run. The providers are read before saveProviders and
     * createEdgeBendMaps change those keys, so the originals can be restored.
     */
    private void initMaps() {
        this.sourceOrigins = new HashMap();
        this.targetOrigins = new HashMap();
        this.sourcePortPoints = new HashMap();
        this.targetPortPoints = new HashMap();
        this.sourcePortConstraints = this.graph.getDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
        this.targetPortConstraints = this.graph.getDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
        this.savedSourcePortPoints = this.graph.getDataProvider(PortPoint.SOURCE_PORT_POINTS_KEY);
        this.savedTargetPortPoints = this.graph.getDataProvider(PortPoint.TARGET_PORT_POINTS_KEY);
    }

    /**
     * Turns one port point from an edge's bend list into candidates for the end node. A fixed port
     * yields a single copy moved by offsets that keeps its side and distance. Otherwise, slot rows
     * are generated for the sides the port allows, tested as 1, 2, 8 and 4, the side values that
     * createTopPorts, createBottomPorts, createLeftPorts and createRightPorts stamp on their
     * ports. The port's distance becomes the base cost, and the node's recorded crossings act as
     * peers.
     */
    private PortPointList createPortSegments(PortPoint basePort, PointD offsets, Edge e2, boolean source) {
        PortPointList points = new PortPointList();
        if (basePort.isFixed()) {
            points.add(PortPoint.create(basePort.getX() + offsets.x, basePort.getY() + offsets.y, basePort.getSide(), basePort.getDistance()));
            if (!GroupHierarchy.FLAG) {
                return points;
            }
        }
        Node n2 = source ? e2.getSource() : e2.getTarget();
        NodeCrossings crossings = (NodeCrossings) this.nodeCrossings.get(n2);
        if (basePort.hasSide(1)) {
            points.addAll(this.createTopPorts(e2, source, offsets, basePort.getDistance(), crossings.topCrossings));
        }
        if (basePort.hasSide(2)) {
            points.addAll(this.createBottomPorts(e2, source, offsets, basePort.getDistance(), crossings.bottomCrossings));
        }
        if (basePort.hasSide(8)) {
            points.addAll(this.createLeftPorts(e2, source, offsets, basePort.getDistance(), crossings.leftCrossings));
        }
        if (basePort.hasSide(4)) {
            points.addAll(this.createRightPorts(e2, source, offsets, basePort.getDistance(), crossings.rightCrossings));
        }
        return points;
    }

    /**
     * Builds candidate ports for the end of e2 at n2, testing the target end first, so a self-loop
     * is treated as its target end. A non-empty bend list is expanded through createPortSegments.
     * Without one, allowEdgeFallback chooses between full slot rows on four sides with base cost
     * 1.0 and null, which makes layoutNodePorts count one more generic port instead. A node that
     * is neither end also yields null.
     */
    private PortPointList getEdgeOffsets(Node n2, Edge e2, PointD offsets) {
        boolean flag = GroupHierarchy.FLAG;
        if (e2.getTarget() == n2) {
            PortPointList plst = (PortPointList) this.targetPortLists.get(e2);
            if (plst != null && !plst.isEmpty()) {
                PortPointList xlst = new PortPointList();
                PortPointCursor ppc = plst.cursor();
                while (ppc.ok()) {
                    PortPoint pp = (PortPoint) ppc.current();
                    if (flag) {
                        return xlst;
                    }
                    xlst.splice(this.createPortSegments(pp, offsets, e2, false));
                    ppc.next();
                    if (flag) break;
                }
                return xlst;
            }
            if (this.allowEdgeFallback) {
                return this.createPorts(e2, false, offsets, 1.0);
            }
            return null;
        }
        if (e2.getSource() == n2) {
            PortPointList plst = (PortPointList) this.sourcePortLists.get(e2);
            if (plst != null && !plst.isEmpty()) {
                PortPointList xlst = new PortPointList();
                PortPointCursor ppc = plst.cursor();
                while (ppc.ok()) {
                    PortPoint pp = (PortPoint) ppc.current();
                    if (flag) {
                        return xlst;
                    }
                    xlst.splice(this.createPortSegments(pp, offsets, e2, true));
                    ppc.next();
                    if (flag) break;
                }
                return xlst;
            }
            if (this.allowEdgeFallback) {
                return this.createPorts(e2, true, offsets, 1.0);
            }
            return null;
        }
        return null;
    }

    /**
     * Difference of the two points; for example, (25, 8) relative to (20, 10) is (5, -2).
     */
    private static PointD relativeTo(PointD p2, PointD base) {
        return new PointD(p2.getX() - base.getX(), p2.getY() - base.getY());
    }

    // records where the path leaves the node bounds, relative to the node center
    private void classifyEdgeSide(RectD size, PointPath pp, NodeCrossings np) {
        boolean flag = GroupHierarchy.FLAG;
        int i2 = 0;
        LineSegment mainSeg = pp.getSegment(i2);
        // Leading segments that lie wholly inside the rectangle are skipped, stopping at the last
        // segment, so mainSeg is the first segment that reaches the border or beyond it.
        while (i2 < pp.size() - 1 && size.contains(mainSeg.getStart()) && size.contains(mainSeg.getEnd())) {
            mainSeg = pp.getSegment(++i2);
            if (flag) break;
        }
        if (mainSeg == null) {
            return;
        }
        PointD is = mainSeg.getStart();
        PointD isize1 = size.getLocation();
        PointD isize2 = new PointD(isize1.getX() + size.getWidth() * 0.5, isize1.getY() + size.getHeight() * 0.5);
        // If that segment starts inside, the border it crosses is found by intersecting it with
        // the top, bottom, left and right edges in that order, and the first hit wins. For a 40 by
        // 20 node at (0, 0), a segment from (20, 10) to (20, -30) meets the top at (20, 0), which
        // is stored as (0, -10) from the center (20, 10).
        if (size.contains(is)) {
            PointD off1 = LineSegment.intersection(mainSeg, new LineSegment(isize1, new PointD(isize1.x + size.getWidth(), isize1.y)));
            if (off1 != null) {
                np.topCrossings.add(ContextLayouter.relativeTo(off1, isize2));
                return;
            }
            off1 = LineSegment.intersection(mainSeg, new LineSegment(new PointD(isize1.x, isize1.y + size.getHeight()), new PointD(isize1.x + size.getWidth(), isize1.y + size.getHeight())));
            if (off1 != null) {
                np.bottomCrossings.add(ContextLayouter.relativeTo(off1, isize2));
                return;
            }
            off1 = LineSegment.intersection(mainSeg, new LineSegment(new PointD(isize1.x, isize1.y), new PointD(isize1.x, isize1.y + size.getHeight())));
            if (off1 != null) {
                np.leftCrossings.add(ContextLayouter.relativeTo(off1, isize2));
                return;
            }
            off1 = LineSegment.intersection(mainSeg, new LineSegment(new PointD(isize1.x + size.getWidth(), isize1.y), new PointD(isize1.x + size.getWidth(), isize1.y + size.getHeight())));
            if (off1 != null) {
                np.rightCrossings.add(ContextLayouter.relativeTo(off1, isize2));
                return;
            }
        }
        // Otherwise the start point itself is classed by the first side it lies on or beyond,
        // checked in the order top, bottom, left, right.
        if (is.getY() <= isize1.getY()) {
            np.topCrossings.add(ContextLayouter.relativeTo(is, isize2));
            if (!flag) return;
        }
        if (is.getY() >= isize1.getY() + size.getHeight()) {
            np.bottomCrossings.add(ContextLayouter.relativeTo(is, isize2));
            if (!flag) return;
        }
        if (is.getX() <= isize1.getX()) {
            np.leftCrossings.add(ContextLayouter.relativeTo(is, isize2));
            if (!flag) return;
        }
        if (is.getX() >= isize1.getX() + size.getWidth()) {
            np.rightCrossings.add(ContextLayouter.relativeTo(is, isize2));
        }
    }

    /**
     * The path is reversed for a target end, so that classifyEdgeSide starts from the node being
     * classified; the crossing goes into that node's NodeCrossings.
     */
    private void adjustEdgePath(Edge e2, boolean source, PointPath pp) {
        Node n2 = source ? e2.getSource() : e2.getTarget();
        NodeCrossings ncr = (NodeCrossings) this.nodeCrossings.get(n2);
        RectD size = this.graph.getRectangle(n2);
        if (!source) {
            pp = pp.reverse();
        }
        this.classifyEdgeSide(size, pp, ncr);
    }

    private boolean nearlyEqual(double d1, double d2) {
        // Open interval of half-width 2.0: 10 and 11.5 count as nearly equal, while 10 and 12 do
        // not.
        return d1 + 2.0 > d2 && d1 - 2.0 < d2;
    }

    /**
     * Generates a row of candidate ports along the top of the edge's end node, relative to its
     * center plus offset. The slot count is the stored degree raised to the next odd number, so
     * the middle slot sits at the center, and slots are spaced width/(slots+1) apart. The cost
     * starts at penalty, adds 1.0 away from the middle slot and adds 10.0 within 2.0 of the
     * current peer. Example: width 60, degree 2, penalty 1.0 and a peer at x 0.5 give slots at
     * -15, 0 and 15 costing 2, 11 and 2.
     */
    private PortPointList createTopPorts(Edge ed, boolean source, PointD offset, double penalty, PortPointList peers) {
        boolean flag = GroupHierarchy.FLAG;
        PortSlots portSet = (PortSlots) (source ? this.portSlots.get(ed.getSource()) : this.portSlots.get(ed.getTarget()));
        PortPointList bestPorts = new PortPointList();
        int slots;
        if (source) {
            slots = this.nodeDegrees.getInt(ed.getSource());
            // Raising to the next odd number makes degree 4 give 5 slots, keeps degree 3 at 3, and
            // makes degree 0 give 1 slot at the center.
            slots = slots % 2 == 0 ? slots + 1 : slots;
            if (flag) {
                slots = this.nodeDegrees.getInt(ed.getTarget());
                slots = slots % 2 == 0 ? slots + 1 : slots;
            }
        } else {
            slots = this.nodeDegrees.getInt(ed.getTarget());
            slots = slots % 2 == 0 ? slots + 1 : slots;
        }
        SizeD size = source ? this.graph.getSize(ed.getSource()) : this.graph.getSize(ed.getTarget());
        PortPointCursor pc = peers.cursor();
        // Peers are walked forward only. Each slot is compared with the first remaining peer not
        // more than 2.0 to its left, and Double.MAX_VALUE stands in once the peers are used up.
        double prx = pc.ok() ? ((PointD) pc.current()).getX() : Double.MAX_VALUE;
        double inside = size.getHeight() / 2.0;
        double outside = size.getWidth() / 2.0;
        double advance = size.getWidth() / (double) (slots + 1);
        int middle = (slots - 1) / 2;
        int slot = 0;
        nextSlot: while (true) {
            int check = slot;
            checkSlot: while (check < slots) {
                double x = -outside + advance * (double) (slot + 1);
                while (x > prx + 2.0) {
                    pc.next();
                    check = pc.ok() ? 1 : 0;
                    if (flag) continue checkSlot;
                    prx = check != 0 ? ((PointD) pc.current()).getX() : Double.MAX_VALUE;
                    if (flag) break;
                }
                double cost = penalty;
                if (slot != middle) {
                    cost += 1.0;
                }
                if (this.nearlyEqual(x, prx)) {
                    cost += 10.0;
                }
                bestPorts.add(PortPoint.create(x + offset.x, -inside + offset.y, 1, cost));
                ++slot;
                if (!flag) continue nextSlot;
                break;
            }
            // The row also becomes the node's topPorts, which createPorts later collects.
            if (portSet != null) {
                portSet.topPorts = bestPorts;
            }
            return bestPorts;
        }
    }

    /**
     * Uses the same slot scheme as createTopPorts, mirrored to the bottom: ports sit at +height/2
     * from the center and carry side 2, and the row is stored as bottomPorts.
     */
    private PortPointList createBottomPorts(Edge ed, boolean source, PointD offset, double penalty, PortPointList peers) {
        boolean flag = GroupHierarchy.FLAG;
        PortSlots portSet = (PortSlots) (source ? this.portSlots.get(ed.getSource()) : this.portSlots.get(ed.getTarget()));
        PortPointList bestPorts = new PortPointList();
        int slots;
        if (source) {
            slots = this.nodeDegrees.getInt(ed.getSource());
            slots = slots % 2 == 0 ? slots + 1 : slots;
            if (flag) {
                slots = this.nodeDegrees.getInt(ed.getTarget());
                slots = slots % 2 == 0 ? slots + 1 : slots;
            }
        } else {
            slots = this.nodeDegrees.getInt(ed.getTarget());
            slots = slots % 2 == 0 ? slots + 1 : slots;
        }
        SizeD size = source ? this.graph.getSize(ed.getSource()) : this.graph.getSize(ed.getTarget());
        PortPointCursor pc = peers.cursor();
        double prx = pc.ok() ? ((PointD) pc.current()).getX() : Double.MAX_VALUE;
        double inside = size.getHeight() / 2.0;
        double outside = size.getWidth() / 2.0;
        double advance = size.getWidth() / (double) (slots + 1);
        int middle = (slots - 1) / 2;
        int slot = 0;
        nextSlot: while (true) {
            int check = slot;
            checkSlot: while (check < slots) {
                double x = -outside + advance * (double) (slot + 1);
                while (x > prx + 2.0) {
                    pc.next();
                    check = pc.ok() ? 1 : 0;
                    if (flag) continue checkSlot;
                    prx = check != 0 ? ((PointD) pc.current()).getX() : Double.MAX_VALUE;
                    if (flag) break;
                }
                double cost = penalty;
                if (slot != middle) {
                    cost += 1.0;
                }
                if (this.nearlyEqual(x, prx)) {
                    cost += 10.0;
                }
                bestPorts.add(PortPoint.create(x + offset.x, inside + offset.y, 2, cost));
                ++slot;
                if (!flag) continue nextSlot;
                break;
            }
            if (portSet != null) {
                portSet.bottomPorts = bestPorts;
            }
            return bestPorts;
        }
    }

    /**
     * Spreads the slots over the height instead of the width, places them at -width/2 with side 8,
     * and compares peers by y. Example: height 40 and degree 3 give 3 slots at y -10, 0 and 10,
     * with the middle one at 0.
     */
    private PortPointList createLeftPorts(Edge ed, boolean source, PointD offset, double penalty, PortPointList peers) {
        boolean flag = GroupHierarchy.FLAG;
        PortSlots portSet = (PortSlots) (source ? this.portSlots.get(ed.getSource()) : this.portSlots.get(ed.getTarget()));
        PortPointList bestPorts = new PortPointList();
        int slots;
        if (source) {
            slots = this.nodeDegrees.getInt(ed.getSource());
            slots = slots % 2 == 0 ? slots + 1 : slots;
            if (flag) {
                slots = this.nodeDegrees.getInt(ed.getTarget());
                slots = slots % 2 == 0 ? slots + 1 : slots;
            }
        } else {
            slots = this.nodeDegrees.getInt(ed.getTarget());
            slots = slots % 2 == 0 ? slots + 1 : slots;
        }
        SizeD size = source ? this.graph.getSize(ed.getSource()) : this.graph.getSize(ed.getTarget());
        PortPointCursor pc = peers.cursor();
        double py = pc.ok() ? ((PointD) pc.current()).getY() : Double.MAX_VALUE;
        double inside = size.getHeight() / 2.0;
        double outside = size.getWidth() / 2.0;
        double advance = size.getHeight() / (double) (slots + 1);
        int middle = (slots - 1) / 2;
        int slot = 0;
        nextSlot: while (true) {
            int check = slot;
            checkSlot: while (check < slots) {
                double y = -inside + advance * (double) (slot + 1);
                while (y > py + 2.0) {
                    pc.next();
                    check = pc.ok() ? 1 : 0;
                    if (flag) continue checkSlot;
                    py = check != 0 ? ((PointD) pc.current()).getY() : Double.MAX_VALUE;
                    if (flag) break;
                }
                double cost = penalty;
                if (slot != middle) {
                    cost += 1.0;
                }
                if (this.nearlyEqual(y, py)) {
                    cost += 10.0;
                }
                bestPorts.add(PortPoint.create(-outside + offset.x, y + offset.y, 8, cost));
                ++slot;
                if (!flag) continue nextSlot;
                break;
            }
            if (portSet != null) {
                portSet.leftPorts = bestPorts;
            }
            return bestPorts;
        }
    }

    /**
     * Mirror of createLeftPorts on the right: ports sit at +width/2 from the center with side 4
     * and are stored as rightPorts.
     */
    private PortPointList createRightPorts(Edge ed, boolean source, PointD offset, double penalty, PortPointList peers) {
        boolean flag = GroupHierarchy.FLAG;
        PortSlots portSet = (PortSlots) (source ? this.portSlots.get(ed.getSource()) : this.portSlots.get(ed.getTarget()));
        PortPointList bestPorts = new PortPointList();
        int slots;
        if (source) {
            slots = this.nodeDegrees.getInt(ed.getSource());
            slots = slots % 2 == 0 ? slots + 1 : slots;
            if (flag) {
                slots = this.nodeDegrees.getInt(ed.getTarget());
                slots = slots % 2 == 0 ? slots + 1 : slots;
            }
        } else {
            slots = this.nodeDegrees.getInt(ed.getTarget());
            slots = slots % 2 == 0 ? slots + 1 : slots;
        }
        SizeD size = source ? this.graph.getSize(ed.getSource()) : this.graph.getSize(ed.getTarget());
        PortPointCursor pc = peers.cursor();
        double py = pc.ok() ? ((PointD) pc.current()).getY() : Double.MAX_VALUE;
        double inside = size.getHeight() / 2.0;
        double outside = size.getWidth() / 2.0;
        double advance = size.getHeight() / (double) (slots + 1);
        int middle = (slots - 1) / 2;
        int slot = 0;
        nextSlot: while (true) {
            int check = slot;
            checkSlot: while (check < slots) {
                double y = -inside + advance * (double) (slot + 1);
                while (y > py + 2.0) {
                    pc.next();
                    check = pc.ok() ? 1 : 0;
                    if (flag) continue checkSlot;
                    py = check != 0 ? ((PointD) pc.current()).getY() : Double.MAX_VALUE;
                    if (flag) break;
                }
                double cost = penalty;
                if (slot != middle) {
                    cost += 1.0;
                }
                if (this.nearlyEqual(y, py)) {
                    cost += 10.0;
                }
                bestPorts.add(PortPoint.create(outside + offset.x, y + offset.y, 4, cost));
                ++slot;
                if (!flag) continue nextSlot;
                break;
            }
            if (portSet != null) {
                portSet.rightPorts = bestPorts;
                return bestPorts;
            }
            return bestPorts;
        }
    }

    /**
     * Fills the end node's PortSlots with four rows and returns their concatenation from allPorts
     * in the order top, bottom, left, right. It returns null only if the node has no PortSlots
     * entry.
     */
    private PortPointList createPorts(Edge ed, boolean source, PointD offset, double penalty) {
        Node n2 = source ? ed.getSource() : ed.getTarget();
        NodeCrossings crossings = (NodeCrossings) this.nodeCrossings.get(n2);
        this.createTopPorts(ed, source, offset, penalty, crossings.topCrossings);
        this.createBottomPorts(ed, source, offset, penalty, crossings.bottomCrossings);
        this.createLeftPorts(ed, source, offset, penalty, crossings.leftCrossings);
        this.createRightPorts(ed, source, offset, penalty, crossings.rightCrossings);
        PortSlots ps = (PortSlots) (source ? this.portSlots.get(ed.getSource()) : this.portSlots.get(ed.getTarget()));
        if (ps != null) {
            return ps.allPorts();
        }
        return null;
    }

    // evenly spaced port candidates on all four sides of the node
    private PortConstraintSet createPortGroup(Node node, int total) {
        boolean flag = GroupHierarchy.FLAG;
        PortConstraintSet pcs = new PortConstraintSet();
        // A node with no ports gets an empty set.
        if (total == 0) {
            return pcs;
        }
        SizeD size = this.graph.getSize(node);
        // With total 2 there are 3 slots, so a 60 by 40 node gets x at -15, 0 and 15 on top and
        // bottom, and y at -10, 0 and 10 on left and right: twelve ports without costs.
        int slots = total % 2 == 0 ? total + 1 : total;
        double inside = size.getHeight() / 2.0;
        double outside = size.getWidth() / 2.0;
        double advance = size.getWidth() / (double) (slots + 1);
        int i2 = 0;
        while (true) {
            if (i2 < slots) {
                double x = -outside + advance * (double) (i2 + 1);
                pcs.add(PortPoint.create(x, -inside, 1));
                pcs.add(PortPoint.create(x, inside, 2));
                ++i2;
                if (flag) break;
                if (!flag) continue;
            }
            advance = size.getHeight() / (double) (slots + 1);
            break;
        }
        int i3 = 0;
        while (i3 < slots) {
            double y = -inside + advance * (double) (i3 + 1);
            pcs.add(PortPoint.create(-outside, y, 8));
            if (flag) {
                return pcs;
            }
            pcs.add(PortPoint.create(outside, y, 4));
            ++i3;
            if (flag) break;
        }
        return pcs;
    }

    /**
     * For movable group nodes, redirects the ends of their hierarchy out- and in-edges onto the
     * group node, so that the next layouter run treats the group node as the end. It also collects
     * candidate ports for the group node. The original end is remembered in targetOrigins or
     * sourceOrigins, and the candidates from getEdgeOffsets replace that end's port-point entry.
     */
    private void layoutNodePorts(GroupHierarchy hierarchy) {
        boolean flag = GroupHierarchy.FLAG;
        NodeCursor nc = this.graph.nodes();
        while (nc.ok()) {
            Node nd = nc.current();
            PortPointList plst = new PortPointList();
            nodeDone: {
                if (this.isMovable(nd, hierarchy) && this.isGroupNode(nd)) {
                    PointD centOfGroupNode = this.graph.getCenter(nd);
                    // portCount starts at the group's degree and grows by one for an edge that
                    // gets no candidates; it sizes the generic rows from createPortGroup.
                    int portCount = nd.degree();
                    EdgeCursor ec = hierarchy.outEdges(nd).cursor();
                    outEdges: while (true) {
                        Edge e2 = null;
                        Node opposite = null;
                        Node self = null;
                        int state;
                        if (ec.ok()) {
                            e2 = ec.current();
                            opposite = e2.getTarget();
                            self = nd;
                            if (!flag) {
                                state = 0;
                            } else {
                                state = 2;
                            }
                        } else {
                            state = 1;
                        }
                        edges: while (true) {
                            switch (state) {
                                case 0:
                                    targetSide: {
                                        // Edges whose original end is the group node itself are
                                        // left alone.
                                        if (opposite != self) {
                                            PointD centOfThisGroupNode = this.graph.getCenter(e2.getTarget());
                                            // bandD is the vector from the group node's center to
                                            // the original end's center. offset is the accumulated
                                            // shift of nested groups minus this vector, and it is
                                            // applied to the candidates generated around the end
                                            // node.
                                            PointD bandD = new PointD(centOfThisGroupNode.x - centOfGroupNode.x, centOfThisGroupNode.y - centOfGroupNode.y);
                                            // When the other end's getGroup() is non-null, the end
                                            // is redirected directly, and the edge is unhidden if
                                            // getHideState() is null. Otherwise, the end is
                                            // redirected only if the other end shares a common
                                            // group with this node's parent and that common group
                                            // itself has a group.
                                            if (e2.getSource().getGroup() != null) {
                                                this.targetOrigins.put(e2, e2.getTarget());
                                                PointD pd = this.graph.getTargetPointAbs(e2);
                                                PointD groupOffset = this.accumulateOffset(hierarchy, e2.getTarget(), nd);
                                                PointD offset = PointD.difference(groupOffset, bandD);
                                                PortPointList peers = this.getEdgeOffsets(e2.getTarget(), e2, offset);
                                                if (peers != null) {
                                                    this.targetBends.set(e2, peers);
                                                    plst.addAll(peers);
                                                    if (flag) {
                                                        ++portCount;
                                                    }
                                                } else {
                                                    ++portCount;
                                                }
                                                this.reconnectEdge(e2, e2.getSource(), nd);
                                                // The absolute end point is kept, moved by the same
                                                // accumulated nested-group shift.
                                                this.graph.setTargetPointAbs(e2, new PointD(pd.x + groupOffset.x, pd.y + groupOffset.y));
                                                if (e2.getHideState() != null) break targetSide;
                                                this.graph.unhide(e2);
                                                if (!flag) break targetSide;
                                            }
                                            Node tangGroup = hierarchy.commonGroup(e2.getSource(), hierarchy.parent(nd));
                                            if (tangGroup != null && tangGroup.getGroup() != null) {
                                                this.targetOrigins.put(e2, e2.getTarget());
                                                PointD pd = this.graph.getTargetPointAbs(e2);
                                                PointD groupOffset = this.accumulateOffset(hierarchy, e2.getTarget(), nd);
                                                PointD offset = PointD.difference(groupOffset, bandD);
                                                PortPointList peers = this.getEdgeOffsets(e2.getTarget(), e2, offset);
                                                if (peers != null) {
                                                    this.targetBends.set(e2, peers);
                                                    plst.addAll(peers);
                                                    if (flag) {
                                                        ++portCount;
                                                    }
                                                } else {
                                                    ++portCount;
                                                }
                                                this.reconnectEdge(e2, e2.getSource(), nd);
                                                this.graph.setTargetPointAbs(e2, new PointD(pd.x + groupOffset.x, pd.y + groupOffset.y));
                                            }
                                        }
                                    }
                                    ec.next();
                                    if (flag) {
                                        state = 1;
                                        continue;
                                    }
                                    continue outEdges;
                                case 1:
                                    // Second phase: in-edges have their source end redirected to
                                    // the group node, mirroring the target case.
                                    ec = hierarchy.inEdges(nd).cursor();
                                    break;
                                default:
                                    if (!flag) {
                                        sourceSide: {
                                            if (opposite != self) {
                                                PointD centOfThisGroupNode = this.graph.getCenter(e2.getSource());
                                                PointD bandD = new PointD(centOfThisGroupNode.x - centOfGroupNode.x, centOfThisGroupNode.y - centOfGroupNode.y);
                                                if (e2.getTarget().getGroup() != null) {
                                                    this.sourceOrigins.put(e2, e2.getSource());
                                                    PointD pd = this.graph.getSourcePointAbs(e2);
                                                    PointD groupOffset = this.accumulateOffset(hierarchy, e2.getSource(), nd);
                                                    PointD offset = PointD.difference(groupOffset, bandD);
                                                    PortPointList peers = this.getEdgeOffsets(e2.getSource(), e2, offset);
                                                    if (peers != null) {
                                                        this.sourceBends.set(e2, peers);
                                                        plst.addAll(peers);
                                                        if (flag) {
                                                            ++portCount;
                                                        }
                                                    } else {
                                                        ++portCount;
                                                    }
                                                    this.reconnectEdge(e2, nd, e2.getTarget());
                                                    this.graph.setSourcePointAbs(e2, new PointD(pd.x + groupOffset.x, pd.y + groupOffset.y));
                                                    if (e2.getHideState() != null) break sourceSide;
                                                    this.graph.unhide(e2);
                                                    if (!flag) break sourceSide;
                                                }
                                                Node spangGroup = hierarchy.commonGroup(e2.getTarget(), hierarchy.parent(nd));
                                                if (spangGroup != null && spangGroup.getGroup() != null) {
                                                    this.sourceOrigins.put(e2, e2.getSource());
                                                    PointD pd = this.graph.getSourcePointAbs(e2);
                                                    PointD groupOffset = this.accumulateOffset(hierarchy, e2.getSource(), nd);
                                                    PointD offset = PointD.difference(groupOffset, bandD);
                                                    PortPointList peers = this.getEdgeOffsets(e2.getSource(), e2, offset);
                                                    if (peers != null) {
                                                        this.sourceBends.set(e2, peers);
                                                        plst.addAll(peers);
                                                        if (flag) {
                                                            ++portCount;
                                                        }
                                                    } else {
                                                        ++portCount;
                                                    }
                                                    this.reconnectEdge(e2, nd, e2.getTarget());
                                                    this.graph.setSourcePointAbs(e2, new PointD(pd.x + groupOffset.x, pd.y + groupOffset.y));
                                                }
                                            }
                                        }
                                        ec.next();
                                        if (flag) {
                                            break edges;
                                        }
                                        break;
                                    }
                                    state = 0;
                                    continue;
                            }
                            if (!ec.ok()) {
                                break;
                            }
                            e2 = ec.current();
                            opposite = e2.getSource();
                            self = nd;
                            state = 2;
                        }
                        // Only group nodes that received candidates get a port set, made of the
                        // generic slots from createPortGroup plus the edge-specific candidates.
                        if (!plst.isEmpty()) {
                            PortConstraintSet pcs = this.createPortGroup(nd, portCount);
                            PortPointCursor ppc = plst.cursor();
                            while (ppc.ok()) {
                                pcs.add((PortPoint) ppc.current());
                                ppc.next();
                                if (flag) break nodeDone;
                                if (flag) break;
                            }
                            this.portSets.set(nd, pcs);
                        }
                        break;
                    }
                }
                nc.next();
            }
            if (flag) break;
        }
    }

    /**
     * Temporarily unhides an end whose getGroup() is null, and the edge when getHideState() is
     * null, then calls changeEdge. Afterwards it hides again exactly the elements it unhid.
     */
    private void reconnectEdge(Edge ed, Node newSrc, Node newTgt) {
        int hidden = 0;
        Node src = ed.getSource();
        if (src.getGroup() == null) {
            this.graph.unhide(src);
            hidden = 1;
        }
        int hidden2 = 0;
        Node tgt = ed.getTarget();
        if (tgt.getGroup() == null) {
            this.graph.unhide(tgt);
            hidden2 = 1;
        }
        int hidden3 = 0;
        if (ed.getHideState() == null) {
            this.graph.unhide(ed);
            hidden3 = 1;
        }
        this.graph.changeEdge(ed, newSrc, newTgt);
        if (hidden3 != 0) {
            this.graph.hide(ed);
        }
        if (hidden != 0) {
            this.graph.hide(src);
        }
        if (hidden2 != 0) {
            this.graph.hide(tgt);
        }
    }

    /**
     * Returns a new path with offsets subtracted from the points, or a plain copy when offsets is
     * null. For example, (30, 40) with offsets (10, 5) becomes (20, 35).
     */
    private static PointPath translatePath(PointPath pp, PointD offsets) {
        boolean flag = GroupHierarchy.FLAG;
        if (offsets == null) {
            offsets = new PointD(0.0, 0.0);
        }
        PointD[] pda = new PointD[pp.size()];
        int i2 = 0;
        PointPathCursor ppc = pp.cursor();
        while (ppc.ok()) {
            PointD pd = ppc.current();
            pda[i2++] = new PointD(pd.x - offsets.x, pd.y - offsets.y);
            ppc.next();
            if (flag) break;
        }
        return new PointPath(pda);
    }

    /**
     * Undoes layoutNodePorts after a pass. For an edge with a recorded source origin, the path and
     * source point are moved back by the accumulated shift of the groups between the origin and
     * the current end's parent. The source is then reattached to the origin and the crossing is
     * recorded on it. Edges without an origin have their unchanged path classified. A second pass
     * handles target ends the same way.
     */
    private void restoreEdgePaths(GroupHierarchy hierarchy) {
        boolean flag = GroupHierarchy.FLAG;
        // The edges are copied into a list first, so reconnecting during the walk does not disturb
        // the cursor.
        EdgeList eList = new EdgeList(this.graph.edges());
        EdgeCursor ec = eList.cursor();
        Edge ed = null;
        Node origin = null;
        Node mapped = null;
        int state;
        while (true) {
            if (ec.ok()) {
                ed = ec.current();
                origin = (Node) this.sourceOrigins.get(ed);
                mapped = origin;
                if (flag) {
                    state = 1;
                    break;
                }
                if (mapped != null) {
                    PointD pd = this.graph.getSourcePointAbs(ed);
                    PointD nso = this.accumulateOffset(hierarchy, origin, hierarchy.parent(ed.getSource()));
                    PointPath pp = ContextLayouter.translatePath(this.graph.getPath(ed), nso);
                    this.reconnectEdge(ed, origin, ed.getTarget());
                    this.graph.setSourcePointAbs(ed, new PointD(pd.x - nso.x, pd.y - nso.y));
                    this.adjustEdgePath(ed, true, pp);
                    // The edge is hidden again when getHideState() is non-null.
                    if (ed.getHideState() != null) {
                        this.graph.hide(ed);
                        if (flag) {
                            this.adjustEdgePath(ed, true, ContextLayouter.translatePath(this.graph.getPath(ed), null));
                        }
                    }
                } else {
                    this.adjustEdgePath(ed, true, ContextLayouter.translatePath(this.graph.getPath(ed), null));
                }
                ec.next();
                if (!flag) continue;
            }
            ec = eList.cursor();
            state = 0;
            break;
        }
        while (true) {
            if (state != 0) {
                if (mapped != null) {
                    PointD pd = this.graph.getTargetPointAbs(ed);
                    PointD nto = this.accumulateOffset(hierarchy, origin, hierarchy.parent(ed.getTarget()));
                    PointPath pp = ContextLayouter.translatePath(this.graph.getPath(ed), nto);
                    this.reconnectEdge(ed, ed.getSource(), origin);
                    this.graph.setTargetPointAbs(ed, new PointD(pd.x - nto.x, pd.y - nto.y));
                    this.adjustEdgePath(ed, false, pp);
                    if (ed.getHideState() != null) {
                        this.graph.hide(ed);
                        if (flag) {
                            this.adjustEdgePath(ed, false, ContextLayouter.translatePath(this.graph.getPath(ed), null));
                        }
                    }
                } else {
                    this.adjustEdgePath(ed, false, ContextLayouter.translatePath(this.graph.getPath(ed), null));
                }
                ec.next();
                if (!flag) {
                    state = 0;
                    continue;
                }
            } else if (ec.ok()) {
                ed = ec.current();
                origin = (Node) this.targetOrigins.get(ed);
                mapped = origin;
                state = 1;
                continue;
            }
            return;
        }
    }

    private boolean isMarked(Edge ed, DataProvider constraints) {
        // Edges without a constraint, or with one that is not constrained, are not recorded.
        PortConstraint pc = (PortConstraint) constraints.get(ed);
        return pc != null ? pc.isConstrained() : false;
    }

    /**
     * Displacement of v from its recorded group origin; for example, an origin at (100, 50) and a
     * current location of (130, 45) give (30, -5). It is zero when no origin is recorded.
     */
    private PointD getNodeOffset(Node v) {
        PointD d2 = null;
        NodeLayout layout = this.graph.getNodeLayout(v);
        if (this.groupOrigins != null) {
            Point2D.Double old = (Point2D.Double) this.groupOrigins.get(v);
            if (old != null) {
                d2 = new PointD(layout.getX() - old.x, layout.getY() - old.y);
            }
        }
        return d2 != null ? d2 : new PointD();
    }

    /**
     * Sums the displacements of v's ancestors, starting at its parent and stopping before group.
     * For example, v inside g1 inside g2 inside group, with g1 moved by (5, 0) and g2 by (0, 7),
     * gives (5, 7). If group is not an ancestor, the sum runs up to the root.
     */
    private PointD accumulateOffset(GroupHierarchy hierarchy, Node v, Node group) {
        boolean flag = GroupHierarchy.FLAG;
        PointD offset = new PointD();
        if (this.groupOrigins != null) {
            for (Node nd = hierarchy.parent(v); nd != null && nd != group; nd = hierarchy.parent(nd)) {
                offset = PointD.add(offset, this.getNodeOffset(nd));
                if (flag) break;
            }
        }
        return offset;
    }

    /**
     * Accepts any graph and leaves it unchanged.
     */
    private static class EmptyLayouter
    implements Layouter {
        @Override
        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        @Override
        public void doLayout(LayoutGraph graph) {
        }
    }

    /**
     * Wraps a ChildOrder on the graph. doLayout calls layoutGroup before each group pass and for
     * the root, and calls finish once after the root pass.
     */
    class GroupEdgeBuilder {
        private GroupHierarchy groups;
        private ChildOrder layoutHelper;

        GroupEdgeBuilder(Graph graph, GroupHierarchy hierarchy) {
            this.groups = hierarchy;
            this.layoutHelper = new ChildOrder(graph);
        }

        /**
         * reset() runs first. For null or a group node, ChildOrder receives the subtree list with
         * true: the children, expanded through movable children that are not group nodes. Any
         * other node is passed alone with false.
         */
        public void layoutGroup(Node group) {
            boolean flag = GroupHierarchy.FLAG;
            this.layoutHelper.reset();
            if (group == null || ContextLayouter.this.isGroupNode(group)) {
                NodeList subGroupNodes = new NodeList();
                NodeList worklist = new NodeList(this.groups.children(group));
                while (true) {
                    if (!worklist.isEmpty()) {
                        Node child = worklist.removeFirst();
                        subGroupNodes.add(child);
                        if (!ContextLayouter.this.isMovable(child, this.groups)) continue;
                        if (!flag) {
                            if (ContextLayouter.this.isGroupNode(child)) continue;
                            worklist.addAll(this.groups.children(child));
                            if (!flag) continue;
                        }
                    }
                    this.layoutHelper.layout(subGroupNodes, true);
                    if (flag) break;
                    return;
                }
            }
            this.layoutHelper.layout(group, false);
        }

        public void finish() {
            this.layoutHelper.finish();
        }
    }

    /**
     * Border crossings of a node, one list per side, holding PointD values relative to the node
     * center that the create*Ports methods read as peers.
     */
    static class NodeCrossings {
        PortPointList topCrossings;
        PortPointList bottomCrossings;
        PortPointList leftCrossings;
        PortPointList rightCrossings;

        NodeCrossings() {
            this.topCrossings = new PortPointList();
            this.bottomCrossings = new PortPointList();
            this.leftCrossings = new PortPointList();
            this.rightCrossings = new PortPointList();
        }
    }

    /**
     * Newest candidate row per side for a node, written by the create*Ports methods; a side stays
     * null until its row is generated.
     */
    static class PortSlots {
        PortPointList topPorts = null;
        PortPointList bottomPorts = null;
        PortPointList leftPorts = null;
        PortPointList rightPorts = null;

        /**
         * Concatenates the rows in the order top, bottom, left, right, skipping sides that are
         * still null.
         */
        public PortPointList allPorts() {
            PortPointList plst = new PortPointList();
            if (this.topPorts != null) {
                plst.addAll(this.topPorts);
            }
            if (this.bottomPorts != null) {
                plst.addAll(this.bottomPorts);
            }
            if (this.leftPorts != null) {
                plst.addAll(this.leftPorts);
            }
            if (this.rightPorts != null) {
                plst.addAll(this.rightPorts);
            }
            return plst;
        }
    }

    /**
     * The core layouter of a context layouter that only fits each group node around its content,
     * bottom-up, and leaves the content where it is: none.
     */
    public static final Layouter DEFAULT_MODE = null;
    /**
     * Alias of DEFAULT_MODE, so it is also null.
     */
    public static final Layouter DEFAULT_FLAGS = DEFAULT_MODE;

    /**
     * Same as the two-argument constructor, with the arguments in the opposite order.
     */
    public ContextLayouter(NodeBoundsProvider provider, Layouter coreLayouter) {
        this(coreLayouter, provider);
    }

    /**
     * Alias of setNodeBoundsProvider.
     */
    public void setBoundsCalculator(NodeBoundsProvider provider) {
        this.setNodeBoundsProvider(provider);
    }

    /**
     * Alias of setNodeBoundsProvider.
     */
    public void setNodeBoundsCalculator(NodeBoundsProvider provider) {
        this.setNodeBoundsProvider(provider);
    }

    /** Same as {@link #setConstrainPorts}: whether the ends' port constraints become port points. */
    public void setEnabled(boolean enabled) {
        this.setConstrainPorts(enabled);
    }

    /**
     * Like setEnabled, this forwards to setConstrainPorts.
     */
    public void setRecursive(boolean recursive) {
        this.setConstrainPorts(recursive);
    }

    /**
     * Also forwards to setConstrainPorts; it does not change how group bounds are computed.
     */
    public void setAdjustBounds(boolean adjust) {
        this.setConstrainPorts(adjust);
    }
}
