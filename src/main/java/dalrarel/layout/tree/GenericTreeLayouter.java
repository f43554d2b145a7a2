/*
 * Lays out a tree, optionally with group nodes and with edges that first have to be turned, by
 * building one SubtreeShape outline per node. doLayoutCore checks the structure, turns the edges
 * the tree needs, picks a PlacementStrategy per node and orders the nodes so children come before
 * parents. Strategies then place each subtree from its children's shapes, and the resulting
 * offsets are summed from the root down. Label boxes are made absolute, queued LayoutSteps run,
 * edges are turned back and group bounds are computed. Per-run state lives in fields that
 * doLayoutCore creates and releases, so the helpers work only during a run.
 */
package dalrarel.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import dalrarel.graph.algo.ComponentFinder;
import dalrarel.graph.algo.NodeOrdering;
import dalrarel.graph.algo.TreeHelper;
import dalrarel.graph.algo.TreeInfoProvider;
import dalrarel.graph.base.DataAcceptor;
import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCell;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.GraphStructureException;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.ObjectList;
import dalrarel.graph.geom.BorderLine;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.graph.geom.Outline;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.AbstractLayouter;
import dalrarel.layout.mapping.CoreLayouterHolder;
import dalrarel.layout.mapping.DefaultNodeLayout;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.EdgeRouter;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.GraphLayoutMapper;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.LabelLayouter;
import dalrarel.layout.mapping.LayoutFinalizer;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.LayoutKeys;
import dalrarel.layout.mapping.NodeLayout;
import dalrarel.layout.mapping.NodeSpacing;
import dalrarel.layout.mapping.OrientationLayouter;
import dalrarel.layout.mapping.PlacedRect;
import dalrarel.layout.mapping.PortConstraint;
import dalrarel.layout.grouping.ContextLayouter;
import dalrarel.layout.grouping.GroupHierarchy;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.grouping.NodeBoundsCalculator;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.graph.util.ProviderHandle;

/**
 * Generic tree layout algorithm.
 */
public class GenericTreeLayouter extends AbstractLayouter {
	/**
	 * Data provider key for the placement strategy of a node.
	 */
	public static final Object NODE_PLACER_KEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";

	/**
	 * Data provider key for the port assignment of a node.
	 */
	public static final Object PORT_ASSIGNMENT_KEY = "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";

	/**
	 * Data provider key for the comparator used to sort the outgoing edges of a node.
	 */
	public static final Object CHILD_COMPARATOR_KEY = "y.layout.tree.GenericTreeLayouter.CHILD_COMPARATOR_DPKEY";

	/**
	 * Data provider key for the priorities of critical edges. Edges with a value greater than 0 are critical.
	 */
	public static final Object CRITICAL_EDGE_KEY = "y.layout.tree.GenericTreeLayouter.CRITICAL_EDGE_DPKEY";

	/**
	 * Data provider key for multi-parent descriptors.
	 */
	public static final Object MULTI_PARENT_DESCRIPTOR_KEY = "y.layout.tree.GenericTreeLayouter.MULTI_PARENT_DESCRIPTOR_DPKEY";

	/**
	 * Data provider key for the SubtreeInfo of a node on the reverse-edge path.
	 */
	public static final Object SUBTREE_INFO_KEY = "dalrarel.layout.tree.GenericTreeLayouter.SUBTREE_INFO_KEY";

	/*
	 * Marks the edges that were reversed for the layout with Boolean.TRUE.
	 */
	static final Object EDGE_REVERSED_KEY = "y.layout.tree.GenericTreeLayouter.EDGE_REVERSED_DPKEY";

	/**
	 * One SubtreeShape per node, stored in makeOffsetsRelative once the node's subtree is placed
	 * and read back through getShape and shapeProvider; the map exists only while doLayoutCore
	 * runs.
	 */
	private NodeMap shapes;
	/**
	 * Holds an int per node that the strategies fill in assignOrientations; placeSubtree casts it
	 * to a byte and hands it to the node's own strategy and to label placement.
	 */
	private NodeMap orientations;
	/**
	 * Spacing handed to edge label placement in placeSubtree; nothing in this class changes it.
	 */
	private double nodeGap = 2.0D;

	/*
	 * A provider which creates a new node shape object for a node.
	 */
	private DataProvider newShapeProvider = new ObjectDataProvider() {
		// createNodeShape reads the node's layout from the graph field, so this provider works
		// only while a layout run has set that field.
		public Object get(Object dataHolder) {
			final Node v = (Node) dataHolder;
			return createNodeShape(v);
		}
	};

	/**
	 * Returns the stored shape, which is null for a node not yet placed; because children are
	 * placed before their parent, a strategy asking for a child's shape gets the finished one.
	 */
	private DataProvider shapeProvider = new ObjectDataProvider() {
		public Object get(Object dataHolder) {
			return getShape((Node) dataHolder);
		}
	};

	/**
	 * These handles wrap the graph's data for one run; doLayoutCore creates them, and its finally
	 * block disposes and nulls them, which is why the lookups below test them for null and fall
	 * back to the defaults.
	 */
	private ProviderHandle placerProvider;
	private ProviderHandle portAssignments;
	private ProviderHandle childComparatorMap;
	private ProviderHandle sourcePortConstraints;
	private ProviderHandle targetPortConstraints;
	private ProviderHandle sourceGroupIds;
	private ProviderHandle targetGroupIds;
	/**
	 * Caches the wrapped strategy per node, so the reversal and group wrappers are built once per
	 * node and every later getLayouter call returns the same object.
	 */
	private NodeMap layouters;
	protected LayoutGraph graph;
	private PlacementStrategy parentLayouter;
	/**
	 * Leaves get this strategy unless the NODE_PLACER_KEY data names another one for them.
	 */
	private PlacementStrategy leafLayouter = new TreeEdgeRouter();
	private PortAssignment defaultPlacer;
	private Comparator defaultComparator;
	private boolean nodeLabelingEnabled;
	private boolean edgeLabeling;
	/**
	 * Kept in step with the base class's group node hiding: while true, hiding is off and groups
	 * are handled by this class.
	 */
	private boolean keepGroupNodes = true;
	/**
	 * Maps a representative node to the NodeList of group nodes it stands for;
	 * groupRepresentatives holds the other direction, from each group node to its representative.
	 * Both are filled in doLayoutCore before any strategy is looked up.
	 */
	private NodeMap groupMembers;
	private NodeMap groupRepresentatives;
	private GroupHierarchy groupHierarchy;
	/**
	 * Marks the edges turned for this run with Boolean.TRUE and is registered under
	 * EDGE_REVERSED_KEY for the duration of the run; the finally block removes and disposes it.
	 */
	private EdgeMap reversedEdges;
	private TreeInfoProvider treeInfo;
	private final EdgeRouter edgeRouter;
	private boolean reverseEdges;
	/**
	 * Created only when reverseEdges is set; wrapForReversal calls it without a null test, so the
	 * flag must stay fixed from its creation to the last strategy lookup of the run.
	 */
	private SubtreeLayouter partitioner;

	public GenericTreeLayouter() {
		defaultComparator = null;
		defaultPlacer = new FixedPortAssignment();
		parentLayouter = new SidePlacer();
		// keepGroupNodes starts true, so group node hiding starts switched off.
		setGroupNodeHidingEnabled(!isKeepGroupNodes());
		final OrientationLayouter subtreeLayouter = new OrientationLayouter();
		subtreeLayouter.setFlipped(false);
		setOrientationLayouter(subtreeLayouter);
		edgeRouter = new EdgeRouter();
	}

	/**
	 * The same router receives every edge label box in translateEdgeLabelBoxes and is passed to
	 * label placement in placeSubtree.
	 */
	EdgeRouter getEdgeRouter() {
		return edgeRouter;
	}

	/**
	 * Keep group nodes which are empty. Default: true.
	 */
	public boolean isKeepGroupNodes() {
		return keepGroupNodes;
	}

	/**
	 * Keep group nodes which are empty. Default: true.
	 */
	public void setKeepGroupNodes(boolean keepGroupNodes) {
		this.keepGroupNodes = keepGroupNodes;
		// Both settings change together, so that groups are either hidden by the base class or
		// kept and laid out here.
		setGroupNodeHidingEnabled(!keepGroupNodes);
	}

	protected boolean canLayoutCore(LayoutGraph graph) {
		// The graph is wrapped in a GraphLayoutMapper before the check; doLayoutCore runs the same
		// check on the graph itself and throws when it fails.
		return canLayoutTree(new GraphLayoutMapper(graph), isKeepGroupNodes(), isReverseEdges());
	}

	/**
	 * Returns false for a null graph. Otherwise group nodes that contain other nodes are hidden
	 * for the check and restored afterwards, so the caller's graph keeps its nodes.
	 */
	static boolean canLayoutTree(final LayoutGraph graph, final boolean keepGroupNodes, final boolean reverseEdges) {
		boolean reconnect = false;
		if (graph != null) {
			ChildOrder groupChildren = null;
			if (keepGroupNodes && GroupHierarchy.hasGroups(graph)) {
				// temporarily hide group nodes that have children
				groupChildren = new ChildOrder(graph);
				// The first pass gathers every value held under GROUP_KEY, the ids that nodes name
				// as their group; the second pass hides each group node whose own id is among
				// them.
				final DataProvider groups = graph.getDataProvider(LayoutDataKeys.GROUP_KEY);
				final HashSet groupIds = new HashSet();
				for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
					groupIds.add(groups.get(nc.node()));
					if (Geometry.FLAG) {
						break;
					}
				}
				final DataProvider groupIds2 = graph.getDataProvider(LayoutDataKeys.GROUP_ID_KEY);
				final DataProvider isGroup = graph.getDataProvider(LayoutDataKeys.IS_GROUP_KEY);
				for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
					final Node v = nc.node();
					if (isGroup.getBool(v) && groupIds.contains(groupIds2.get(v))) {
						groupChildren.addNode(v);
					}
					if (Geometry.FLAG) {
						break;
					}
				}
			}
			// The graph passes when either SubtreeLayouter.layoutTree or TreeHelper.isTree accepts
			// it; without reverseEdges only isTree decides.
			if (reverseEdges) {
				reconnect = SubtreeLayouter.layoutTree(graph);
			}
			reconnect |= TreeHelper.isTree(graph);
			if (groupChildren != null) {
				groupChildren.restore();
			}
		}
		final boolean r = reconnect;
		return r;
	}

	/**
	 * Walks the group hierarchy breadth first from the children of its root, keeping only nodes
	 * for which isMember holds and descending only into those, so nothing below a non-member is
	 * reached; the result is sorted at the end.
	 */
	private NodeList collectNodes(final GroupHierarchy groupHierarchy) {
		NodeList nodes;
		nodes = new NodeList();
		NodeList pending = groupHierarchy.childrenOf(groupHierarchy.root());
		while (!pending.isEmpty()) {
			final Node v = pending.removeFirst();
			if (groupHierarchy.isMember(v)) {
				nodes.add(v);
				pending.addAll(groupHierarchy.childrenOf(v));
				if (Geometry.FLAG) {
					return nodes;
				}
			}
		}
		nodes.sort();
		return nodes;
	}

	protected void doLayoutCore(LayoutGraph graph) {
		// The check throws before any field or map is created, and the try block only starts
		// further down, so the finally block never runs for a rejected graph.
		if (!canLayoutTree(graph, isKeepGroupNodes(), isReverseEdges())) {
			throw new GraphStructureException("Graph is not a tree");
		}
		// placeSubtree calls check on this provider for every node it places.
		treeInfo = TreeInfoProvider.create(graph);
		// Groups are handled only when the graph has them and keepGroupNodes is set.
		final boolean hasSubgraphs = GroupHierarchy.hasGroups(graph) && keepGroupNodes;
		groupHierarchy = null;
		NodeList groupNodes = null;
		ChildOrder groupChildren = null;
		if (hasSubgraphs) {
			groupHierarchy = new GroupHierarchy(graph);
			groupNodes = collectNodes(groupHierarchy);
			groupChildren = new ChildOrder(graph);
			// groupChildren takes the group nodes in the order collectNodes produced; restore
			// undoes this on the early return and again before the group bounds are computed.
			groupChildren.setOrder(groupNodes);
		}
		// If only group nodes were present, the graph is put back and the method returns without
		// any layout; this happens before the try, so no map has to be released.
		if (hasSubgraphs && graph.isEmpty() && !groupNodes.isEmpty()) {
			groupChildren.restore();
			groupHierarchy.dispose();
			groupHierarchy = null;
			return;
		}
		// The field must be set before the maps are created, since the finally block disposes them
		// through this.graph.
		this.graph = graph;
		shapes = graph.createNodeMap();
		orientations = graph.createNodeMap();
		try {
			placerProvider = ProviderHandle.createNodeHandle(graph, NODE_PLACER_KEY);
			portAssignments = ProviderHandle.createNodeHandle(graph, PORT_ASSIGNMENT_KEY);
			childComparatorMap = ProviderHandle.createNodeHandle(graph, CHILD_COMPARATOR_KEY);
			layouters = DataProviderFactory.createNodeMap();
			sourcePortConstraints = ProviderHandle.createEdgeHandle(graph, GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
			targetPortConstraints = ProviderHandle.createEdgeHandle(graph, GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
			sourceGroupIds = ProviderHandle.createEdgeHandle(graph, GroupingKeys.SOURCE_GROUPID_KEY);
			targetGroupIds = ProviderHandle.createEdgeHandle(graph, GroupingKeys.TARGET_GROUPID_KEY);
			// prepareEdgeReversal only computes the list and leaves directions as they were;
			// applyEdgeReversal then turns each listed edge and swaps its port constraints and
			// group ids. The local list is kept so that the same call can turn the edges back
			// after the layout.
			EdgeList reversedEdges = prepareEdgeReversal();
			applyEdgeReversal(reversedEdges);
			// fill edge reversal map
			this.reversedEdges = graph.createEdgeMap();
			graph.addDataProvider(EDGE_REVERSED_KEY, this.reversedEdges);
			for (final EdgeCursor ec = reversedEdges.cursor(); ec.ok(); ec.next()) {
				this.reversedEdges.set(ec.edge(), Boolean.TRUE);
				if (Geometry.FLAG) {
					break;
				}
			}
			// The partitioner is built after the edges are turned, and the group hierarchy is then
			// rebuilt from the graph as it now stands, with the member order from collectNodes
			// applied again.
			if (isReverseEdges()) {
				partitioner = new SubtreeLayouter(graph);
				if (hasSubgraphs) {
					groupChildren.restore();
					groupHierarchy.dispose();
					groupHierarchy = new GroupHierarchy(graph);
					groupChildren.setOrder(groupNodes);
				}
			}
			final List leaves;
			// The root is looked up only after the reversal, so it reflects the turned edges.
			final Node root = TreeHelper.findRoot(graph);
			if (hasSubgraphs) {
				// For each group node, the children for which isMember is false are gathered and
				// their lowest common ancestor in the tree becomes the group's representative.
				// Groups without such children get no representative and stay out of groupMembers.
				final NodeMap compIds = computeSubtreeIndices(graph, root);
				groupMembers = graph.createNodeMap();
				groupRepresentatives = graph.createNodeMap();
				for (NodeCursor groupsCursor = groupNodes.cursor(); groupsCursor.ok(); groupsCursor.next()) {
					final Node grandMother = groupsCursor.node();
					NodeList partners = collectOutsideGroupChildren(grandMother, groupHierarchy);
					if (!partners.isEmpty()) {
						final Node representative = lowestCommonAncestorOfList(root, partners, compIds);
						groupRepresentatives.set(grandMother, representative);
						// The first group for a representative starts its list and later ones are
						// appended, so the list follows the order of groupNodes; wrapForGroups
						// nests its wrappers in this order.
						if (groupMembers.get(representative) == null) {
							partners = new NodeList(grandMother);
							groupMembers.set(representative, partners);
							if (Geometry.FLAG) {
								((NodeList) groupMembers.get(representative)).add(grandMother);
							}
						} else {
							((NodeList) groupMembers.get(representative)).add(grandMother);
						}
					}
					if (Geometry.FLAG) {
						break;
					}
				}
			}
			// This is the first strategy lookup for each node and so fills the layouters cache; it
			// must follow the group maps above, because wrapForGroups reads groupMembers only once
			// and the cached result is reused for the whole run.
			leaves = collectLayoutSteps(root, graph);
			if (hasSubgraphs && !groupNodes.isEmpty()) {
				// Offsets are applied only when placement info has been registered under
				// PLACEMENT_INFO_KEY.
				if (graph.getDataProvider(GroupLayouter.PLACEMENT_INFO_KEY) != null) {
					applyGroupEdgeOffsets(groupNodes);
				}
			}
			// Places every subtree and moves it to its final position; label boxes are still
			// relative at this point.
			makeOffsetsRelative(root);
			applyLayoutResults(graph, leaves);
			// For nodes held by the partitioner the node label boxes are also made absolute before
			// it resets the graph.
			if (isReverseEdges()) {
				translateNodeLabelBoxes(graph, partitioner.getNodeMap());
				partitioner.reset(graph);
			}
			// reverse the edges back
			applyEdgeReversal(reversedEdges);
			new LayoutFinalizer().doLayout(graph);
			// Group nodes are restored first so that ContextLayouter sees them; the bounds
			// calculator below widens each group's area by label boxes.
			if (hasSubgraphs) {
				groupChildren.restore();
				final ContextLayouter cl = new ContextLayouter(ContextLayouter.DEFAULT_MODE);
				cl.setAdjustBounds(false);
				cl.setBoundsCalculator(new NodeBoundsCalculator() {
					public Rectangle2D calculate(final LayoutGraph layoutGraph,
							final Node groupNode,
							final NodeList nodes) {
						// The start area covers all nodes and edges; label boxes are added only
						// when the matching labeling flag is on and boxes are registered.
						final Rectangle2D bounds = EdgeShifter.bounds(layoutGraph, layoutGraph.nodes(), layoutGraph.edges(), false, false, true);
						if (isNodeLabelingEnabled()) {
							final DataProvider boxes = layoutGraph.getDataProvider(LayoutKeys.NODE_BOXES);
							if (boxes != null) {
								for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
									final Node w = nc.node();
									final PlacedRect[] rects = (PlacedRect[]) boxes.get(w);
									if (Geometry.FLAG) {
										return calculateBase(layoutGraph, groupNode, nodes, bounds);
									}
									if (rects != null) {
										for (int i = 0; i < rects.length; i++) {
											final PlacedRect rect = rects[i];
											if ((rect.getWidth() > 0.0d) && (rect.getHeight() > 0.0d)) {
												// Only the boxes of group nodes with members, hidden
												// during the tree layout, are still relative to the node
												// center; translateNodeLabelBoxes made the others absolute.
												if (groupHierarchy.isMember(w)) {
													// adjust relative position of node with respect to group position
													final NodeLayout l = layoutGraph.getNodeLayout(w);
													// The box's x and y plus the node's center become
													// its new center: x = -10, y = -20 on a node at
													// (100, 50) sized 40 by 20 gives a center of (110,
													// 40).
													rect.setCenter(rect.getX() + l.getX() + l.getWidth() * 0.5d,
															rect.getY() + l.getY() + l.getHeight() * 0.5d);
												}
												bounds.add(rect.getX(), rect.getY());
												bounds.add(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
											}
											if (Geometry.FLAG) {
												break;
											}
										}
									}
								}
							}
						}
						if (isEdgeLabelingEnabled()) {
							final DataProvider boxes = layoutGraph.getDataProvider(LayoutKeys.EDGE_BOXES);
							if (boxes != null) {
								// Edge label boxes are mapped into the partition's frame before
								// they are added. For orientation 1, not reversed, a 10 by 4 box
								// with corner (0, 0) has center (5, 2) and adds the corners (-4,
								// 0) and (0, 10), so width and height swap. Orientations outside 0
								// to 3 add nothing.
								final boolean reversed = isPartitionReversed(layoutGraph);
								final byte orientation = partitionOrientation(layoutGraph);
								for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
									final PlacedRect[] rects = (PlacedRect[]) boxes.get(ec.edge());
									if (rects != null) {
										for (int i = 0; i < rects.length; i++) {
											final PlacedRect rect = rects[i];
											if ((rect.getWidth() > 0.0d) && (rect.getHeight() > 0.0d)) {
												final double dx = rect.getWidth() * 0.5d;
												final double dy = rect.getHeight() * 0.5d;
												final double x = rect.getX() + dx;
												final double y = rect.getY() + dy;
												// Each reversed case equals the plain case of the
												// same orientation with its first coordinate
												// negated; orientation 0 reversed, for instance,
												// adds (-x, y) where the plain case adds (x, y).
												if (reversed) {
													switch (orientation) {
													case 0:
														bounds.add(-x - dx, y - dy);
														bounds.add(-x + dx, y + dy);
														break;
													case 1:
														bounds.add(y - dy, x - dx);
														bounds.add(y + dy, x + dx);
														break;
													case 2:
														bounds.add(x - dx, -y - dy);
														bounds.add(x + dx, -y + dy);
														break;
													case 3:
														bounds.add(-y - dy, -x - dx);
														bounds.add(-y + dy, -x + dx);
														break;
													default:
														break;
													}
												} else {
													switch (orientation) {
													case 0:
														bounds.add(x - dx, y - dy);
														bounds.add(x + dx, y + dy);
														break;
													case 1:
														bounds.add(-y - dy, x - dx);
														bounds.add(-y + dy, x + dx);
														break;
													case 2:
														bounds.add(-x - dx, -y - dy);
														bounds.add(-x + dx, -y + dy);
														break;
													case 3:
														bounds.add(y - dy, -x - dx);
														bounds.add(y + dy, -x + dx);
														break;
													default:
														break;
													}
												}
											}
											if (Geometry.FLAG) {
												break;
											}
										}
									}
								}
							}
						}

						return calculateBase(layoutGraph, groupNode, nodes, bounds);
					}

					// Reads the OrientationLayouter registered with the graph itself as key;
					// without that provider orientation 0 is used, which adds the boxes unchanged.
					byte partitionOrientation(Graph graph) {
						final DataProvider orientations = graph.getDataProvider("PARTITION_ORIENTATION_DPKEY");
						if (orientations != null) {
							final OrientationLayouter ol = (OrientationLayouter) orientations.get(graph);
							return ol.getOrientation();
						}
						return (byte) 0;
					}

					// Reports whether that layouter flips its current orientation; false when no
					// provider is registered.
					boolean isPartitionReversed(Graph graph) {
						final DataProvider orientations = graph.getDataProvider("PARTITION_ORIENTATION_DPKEY");
						if (orientations != null) {
							final OrientationLayouter ol = (OrientationLayouter) orientations.get(graph);
							return ol.isFlipped(ol.getOrientation());
						}
						return false;
					}
				});
				// Once the group bounds are set, the group maps and the hierarchy are released;
				// the finally block does not touch them.
				cl.doLayout(graph);
				graph.disposeNodeMap(groupMembers);
				graph.disposeNodeMap(groupRepresentatives);
				groupHierarchy.dispose();
				groupHierarchy = null;
			}
		} finally {
			// Runs after the try body, whether it ends normally or by exception, and nulls each
			// handle so the lookup methods fall back to their defaults outside a run.
			portAssignments.dispose();
			portAssignments = null;
			placerProvider.dispose();
			placerProvider = null;
			sourcePortConstraints.dispose();
			sourcePortConstraints = null;
			targetPortConstraints.dispose();
			targetPortConstraints = null;
			sourceGroupIds.dispose();
			sourceGroupIds = null;
			targetGroupIds.dispose();
			targetGroupIds = null;
			childComparatorMap.dispose();
			childComparatorMap = null;
			// Its data provider is removed before the map itself is disposed.
			if (reversedEdges != null) {
				graph.removeDataProvider(EDGE_REVERSED_KEY);
				graph.disposeEdgeMap(reversedEdges);
				reversedEdges = null;
			}
			// this.graph is the same graph as the parameter during the run and is cleared last.
			this.graph.disposeNodeMap(orientations);
			this.graph.disposeNodeMap(shapes);
			orientations = null;
			shapes = null;
			this.graph = null;
		}
	}

	/**
	 * For each group with insets or node spacing, its outside children with placement info are
	 * ranked by priority: the highest get the top inset plus spacing dy added to their y offset,
	 * the lowest the left inset plus spacing dx to their x offset. Offsets add up over nested
	 * groups, and each node whose strategy is a GroupLayouter then applies its totals.
	 */
	private void applyGroupEdgeOffsets(final NodeList groupNodes) {
		final DataProvider groupBoxes = graph.getDataProvider(GroupLayouter.PLACEMENT_INFO_KEY);
		final DataProvider insetsProvider = graph.getDataProvider(LayoutDataKeys.INSETS_KEY);
		if ((groupBoxes != null) && (insetsProvider != null)) {
			// Both tables start at zero for every node, so a node never chosen gets zero offsets.
			NodeMap xOffsets = DataProviderFactory.fromDoubleArray(new double[graph.nodeCount()]);
			NodeMap yOffsets = DataProviderFactory.fromDoubleArray(new double[graph.nodeCount()]);
			for (NodeCursor groupsCursor = groupNodes.cursor(); groupsCursor.ok(); groupsCursor.next()) {
				final Node grandMother = groupsCursor.node();
				final DoubleInsets insets = DoubleInsets.of(insetsProvider.get(grandMother));
				final NodeSpacing ns = NodeSpacing.of(graph, grandMother);
				if ((insets != null) || !NodeSpacing.NONE.equals(ns)) {
					// Equal priorities join the list and a strictly better one clears it first.
					// With priorities 3, 5, 5 both 5s are top and the 3 is bottom; a single child
					// lands in both lists.
					int topPriority = Integer.MIN_VALUE;
					int bottomPriority = Integer.MAX_VALUE;
					NodeList topNodes = new NodeList();
					NodeList bottomNodes = new NodeList();
					for (NodeCursor memberCursor = collectOutsideGroupChildren(grandMother, groupHierarchy).cursor(); memberCursor
							.ok(); memberCursor.next()) {
						final Node v = memberCursor.node();
						final GroupLayouter.GroupPlacementInfo gpi = (GroupLayouter.GroupPlacementInfo) groupBoxes.get(v);
						if (Geometry.FLAG) {
							break;
						}
						if (gpi != null) {
							if (gpi.getPriority() >= topPriority) {
								if (gpi.getPriority() > topPriority) {
									topPriority = gpi.getPriority();
									topNodes.clear();
								}
								topNodes.add(v);
							}
							if (gpi.getPriority() <= bottomPriority) {
								if (gpi.getPriority() < bottomPriority) {
									bottomPriority = gpi.getPriority();
									bottomNodes.clear();
								}
								bottomNodes.add(v);
							}
						}
					}
					for (NodeCursor r = bottomNodes.cursor(); r.ok(); r.next()) {
						final Node v = r.node();
						xOffsets.setDouble(v, xOffsets.getDouble(v) + (insets != null ? insets.left : 0.0) + ns.dx);
					}
					for (NodeCursor r = topNodes.cursor(); r.ok(); r.next()) {
						final Node v = r.node();
						yOffsets.setDouble(v, yOffsets.getDouble(v) + (insets != null ? insets.top : 0.0) + ns.dy);
					}
				}
			}
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				final Node v = nc.node();
				final GroupLayouter.GroupPlacementInfo gpi = (GroupLayouter.GroupPlacementInfo) groupBoxes.get(v);
				if (gpi != null) {
					PlacementStrategy l = getLayouter(v);
					// One GroupNodePlacer wrapper is removed to reach the strategy it wraps.
					if (l instanceof GroupNodePlacer) {
						l = ((GroupNodePlacer) l).getInner();
					}
					if (l instanceof GroupLayouter) {
						final GroupLayouter localLayouter = (GroupLayouter) l;
						gpi.applyTo(v, this, localLayouter.getMode(), xOffsets.getDouble(v), yOffsets.getDouble(v));
					}
				}
				if (Geometry.FLAG) {
					return;
				}
			}
		}
	}

	/*
	 * Maps every node to the index of the node list that contains it, starting at the root.
	 */
	private NodeMap computeSubtreeIndices(Graph graph, Node root) {
		// lowestCommonAncestor compares these numbers to decide which node to move up.
		final NodeMap compIds = DataProviderFactory.fromIntArray(new int[graph.nodeCount()]);
		final NodeList[] comps = ComponentFinder.components(graph, new NodeList(root));
		for (int i = 0; i < comps.length; i++) {
			for (NodeCursor nc = comps[i].cursor(); nc.ok(); nc.next()) {
				compIds.setInt(nc.node(), i);
				if (Geometry.FLAG) {
					break;
				}
			}
			if (Geometry.FLAG) {
				break;
			}
		}
		return compIds;
	}

	/**
	 * Moves the node with the larger index up through parent edges until both indices match, then
	 * moves both up together until they meet. This reaches the common ancestor only when each
	 * parent has a smaller index than its child, so equal indices mean equal depth; equal inputs
	 * return at once.
	 */
	private static Node lowestCommonAncestor(final Node a, final Node b, final NodeMap subtreeIndices) {
		if (a == b) {
			return a;
		}
		Node a2 = a;
		Node b2 = b;
		while (subtreeIndices.getInt(a2) < subtreeIndices.getInt(b2)) {
			b2 = b2.parentEdge().source();
			if (Geometry.FLAG) {
				break;
			}
		}
		while (subtreeIndices.getInt(a2) > subtreeIndices.getInt(b2)) {
			a2 = a2.parentEdge().source();
			if (Geometry.FLAG) {
				break;
			}
		}
		while (a2 != b2) {
			a2 = a2.parentEdge().source();
			b2 = b2.parentEdge().source();
			if (Geometry.FLAG) {
				break;
			}
		}
		return a2;
	}

	/**
	 * Folds the list pairwise, starting with its first node paired with itself. Once the root is
	 * reached nothing lies higher, so the loop stops early; for two siblings below b the result is
	 * b.
	 */
	private static Node lowestCommonAncestorOfList(final Node root, final NodeList nodes, final NodeMap subtreeIndices) {
		Node ancestor = nodes.first();
		for (NodeCursor nc = nodes.cursor(); nc.ok(); nc.next()) {
			ancestor = lowestCommonAncestor(ancestor, nc.node(), subtreeIndices);
			if (ancestor == root) {
				return root;
			}
			if (Geometry.FLAG) {
				break;
			}
		}
		return ancestor;
	}

	/*
	 * Collect children which are no members.
	 */
	private NodeList collectOutsideGroupChildren(final Node grandMother, final GroupHierarchy groupHierarchy) {
		final NodeList partners;
		final NodeList connecters = groupHierarchy.memberChildrenOf(grandMother);
		partners = new NodeList();
		for (NodeCursor cc = connecters.cursor(); cc.ok(); cc.next()) {
			final Node v = cc.node();
			if (!groupHierarchy.isMember(v)) {
				partners.add(v);
			}
			if (Geometry.FLAG) {
				break;
			}
		}
		return partners;
	}

	/*
	 * Sorts and orients the children top-down, places the subtrees bottom-up and
	 * finally moves every subtree by the accumulated offsets of its ancestors.
	 */
	private void makeOffsetsRelative(Node root) {
		// order lists children before their parents, so walking it backwards goes from the root
		// down and forwards from the leaves up.
		final Node[] order = computeNodeOrder(root);
		// Root-first pass: each inner node sorts its out-edges with its comparator, if any, and
		// its strategy assigns orientations. This has to precede every placement, since the
		// strategies read the edge order and orientations; leaves are skipped.
		for (int i = order.length - 1; i >= 0; i--) {
			final Node v = order[i];
			if (v.childCount() > 0) {
				final Comparator comparator = getChildComparator(v);
				if (comparator != null) {
					v.sortOutEdges(comparator);
				}
				getLayouter(v).assignOrientations(v, orientations);
			}
			if (Geometry.FLAG) {
				break;
			}
		}
		// Leaf-up pass: each child's position is noted, the node's strategy places the subtree and
		// may move the children's shapes, and each child's relativeX/Y becomes the distance it
		// moved. A child at x = 100 moved to x = 40 gets relativeX = -60.
		for (int i = 0; i < order.length; i++) {
			final Node v = order[i];
			rememberChildPositions(v);
			final SubtreeShape shape = placeSubtree(v);
			shapes.set(v, shape);
			computeChildOffsets(v);
			if (Geometry.FLAG) {
				break;
			}
		}
		// Root-first pass: each node adds its parent's already summed offset to its own, and its
		// shape is moved by the parent's offset, since moving a parent's shape does not carry its
		// descendants. If a child moved by -60 and its own child by +10 within it, the grandchild
		// is moved by -60 and ends with offset -50.
		for (int i = order.length - 1; i >= 0; i--) {
			double dx = 0.0d;
			double dy = 0.0d;
			final Node v = order[i];
			if (v != root) {
				final SubtreeShape parentShape = getShape(v.parentEdge().source());
				dx = parentShape.relativeX;
				dy = parentShape.relativeY;
			}
			final SubtreeShape shape = getShape(v);
			shape.relativeX += dx;
			shape.relativeY += dy;
			moveSubtree(v, dx, dy);
			if (Geometry.FLAG) {
				break;
			}
		}
	}

	/**
	 * Visits every node reachable from the root along out-edges and asks its strategy for a
	 * LayoutStep; a null step means nothing to post-process. Each step gets the three per-run
	 * providers before it is stored. Because getLayouter caches, this also fixes every node's
	 * strategy for the run.
	 */
	private List collectLayoutSteps(Node root, LayoutGraph graph) {
		final ObjectList steps = new ObjectList();
		final ObjectList queue = new ObjectList();
		queue.add(root);
		while (!queue.isEmpty()) {
			final Node v = (Node) queue.pop();
			final LayoutStep step = getLayouter(v).createProcessor(this, graph, v);
			if (step != null) {
				step.initialize(placerProvider.getProvider(), portAssignments.getProvider(), childComparatorMap.getProvider());
				steps.push(step);
			}
			for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				queue.add(e.target());
				if (Geometry.FLAG) {
					return steps;
				}
			}
		}
		return steps;
	}

	/**
	 * Label boxes are made absolute before the steps run, so postProcess works on absolute boxes;
	 * null entries are skipped.
	 */
	private void applyLayoutResults(LayoutGraph graph, List steps) {
		translateNodeLabelBoxes(graph, graph.nodes());
		translateEdgeLabelBoxes(graph);
		for (LayoutStep step : (List<LayoutStep>) steps) {
			if (step == null) {
				continue;
			}
			step.postProcess();
			if (Geometry.FLAG) {
				break;
			}
		}
	}

	/*
	 * Moves the node label boxes from node center relative to absolute coordinates.
	 */
	private void translateNodeLabelBoxes(LayoutGraph graph, NodeCursor nc) {
		final DataProvider boxes = graph.getDataProvider(LayoutKeys.NODE_BOXES);
		if (boxes != null) {
			for (; nc.ok(); nc.next()) {
				final Node v = nc.node();
				final NodeLayout nl = graph.getNodeLayout(v);
				final PlacedRect[] rects = (PlacedRect[]) boxes.get(v);
				if (rects != null) {
					for (int i = 0; i < rects.length; i++) {
						final PlacedRect rect = rects[i];
						final double centerX = nl.getX() + nl.getWidth() * 0.5d;
						final double centerY = nl.getY() + nl.getHeight() * 0.5d;
						// A box with x = 5, y = -30 on a node centered at (120, 60) is centered at
						// (125, 30) afterwards.
						rect.setCenter(rect.getX() + centerX, rect.getY() + centerY);
						if (Geometry.FLAG) {
							break;
						}
					}
				}
				if (Geometry.FLAG) {
					break;
				}
			}
		}
	}

	/*
	 * Moves the edge label boxes relative to the target node to absolute coordinates.
	 */
	private void translateEdgeLabelBoxes(LayoutGraph graph) {
		final DataProvider boxes = graph.getDataProvider(LayoutKeys.EDGE_BOXES);
		if (boxes != null) {
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				final Edge e = ec.edge();
				final NodeLayout nl = graph.getNodeLayout(e.target());
				final PlacedRect[] rects = (PlacedRect[]) boxes.get(e);
				if (rects != null) {
					for (int i = 0; i < rects.length; i++) {
						final PlacedRect rect = rects[i];
						final double x = rect.getX();
						final double y = rect.getY();
						// A box with x = 3, y = 4 on an edge whose target node sits at (200, 80)
						// gets the center (203, 84).
						rect.setCenter(x + nl.getX(), y + nl.getY());
						edgeRouter.add(graph, rect);
						if (Geometry.FLAG) {
							break;
						}
					}
				}
				if (Geometry.FLAG) {
					break;
				}
			}
		}
	}

	/**
	 * Must run right before placeSubtree for the same node, with computeChildOffsets right after
	 * it; together they turn the children's start positions into the distance the placement moved
	 * them.
	 */
	private void rememberChildPositions(Node v) {
		for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			final SubtreeShape shape = getShape(e.target());
			shape.relativeX = shape.getX();
			shape.relativeY = shape.getY();
			if (Geometry.FLAG) {
				break;
			}
		}
	}

	private void computeChildOffsets(Node v) {
		for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			final SubtreeShape shape = getShape(e.target());
			shape.relativeX = shape.getX() - shape.relativeX;
			shape.relativeY = shape.getY() - shape.relativeY;
			if (Geometry.FLAG) {
				break;
			}
		}
	}

	/**
	 * Returns null for nodes not yet placed; outside a run the shapes map does not exist.
	 */
	protected SubtreeShape getShape(Node v) {
		return (SubtreeShape) shapes.get(v);
	}

	/**
	 * Translates only this node's shape and layout; the children are moved in their own turn. The
	 * bends of the node's out-edges are then shifted by the node's summed offset.
	 */
	private void moveSubtree(Node v, double dx, double dy) {
		final SubtreeShape shape = getShape(v);
		shape.translate(dx, dy);
		for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			final EdgeLayout el = graph.getEdgeLayout(e);
			for (int i = 0; i < el.pointCount(); i++) {
				final PointD p = el.getPoint(i);
				el.setPoint(i, p.x + shape.relativeX, p.y + shape.relativeY);
				if (Geometry.FLAG) {
					break;
				}
			}
		}
	}

	/**
	 * Ports are assigned before the strategy runs, so it sees the final port positions; it also
	 * gets both shape providers and the node's orientation.
	 */
	protected SubtreeShape placeSubtree(Node v) {
		treeInfo.check();
		final PortAssignment portAssignment = getPortAssignment(v);
		final PlacementStrategy placer = getLayouter(v);
		portAssignment.assignPorts(graph, v);
		final SubtreeShape shape = placer.placeSubtree(newShapeProvider, shapeProvider, graph, v, (byte) orientations.getInt(v));
		// The node's box grows to cover every child's box, which is final here because children
		// are placed first.
		for (NodeCursor nc = v.successors(); nc.ok(); nc.next()) {
			final SubtreeShape childShape = getShape(nc.node());
			shape.getBox().include(childShape.getBox());
			if (Geometry.FLAG) {
				return shape;
			}
		}
		// If the partitioner handles this node, it places the children and labels and ShapeHelper
		// is not used; otherwise ShapeHelper adds the edge labels to the shape.
		if (isEdgeLabelingEnabled()) {
			if (partitioner != null && (partitioner.isGroupNode(v) || partitioner.hasGroupChild(v))) {
				partitioner.placeChildren(shape, (byte) orientations.getInt(v), nodeGap, getEdgeRouter());
				return shape;
			}
			new ShapeHelper(v, graph).addEdgeLabels(shape, (byte) orientations.getInt(v), nodeGap, getEdgeRouter());
		}
		return shape;
	}

	/**
	 * The node's own entry wins; without a handle, as outside a run, or without an entry,
	 * defaultPlacer is used.
	 */
	protected PortAssignment getPortAssignment(Node v) {
		if (portAssignments != null) {
			final PortAssignment assignment = (PortAssignment) portAssignments.get(v);
			if (assignment != null) {
				return assignment;
			}
		}
		return defaultPlacer;
	}

	/**
	 * A null result keeps the out-edges in their current order, since makeOffsetsRelative sorts
	 * only with a non-null comparator.
	 */
	protected Comparator getChildComparator(Node v) {
		if (childComparatorMap != null) {
			final Comparator comparator = (Comparator) childComparatorMap.get(v);
			if (comparator != null) {
				return comparator;
			}
		}
		return defaultComparator;
	}

	/**
	 * Needs the layouters map, which exists only once doLayoutCore has created it.
	 */
	protected PlacementStrategy getLayouter(Node v) {
		final PlacementStrategy cached = (PlacementStrategy) layouters.get(v);
		if (cached != null) {
			return cached;
		}
		final PlacementStrategy placer = determineLayouter(v);
		layouters.set(v, placer);
		return placer;
	}

	/**
	 * A strategy registered for the node wins; otherwise nodes with children get parentLayouter
	 * and leaves get leafLayouter. In both paths the reversal wrapper goes inside the group
	 * wrapper.
	 */
	private PlacementStrategy determineLayouter(Node v) {
		PlacementStrategy placer = null;
		if (placerProvider != null) {
			placer = (PlacementStrategy) placerProvider.get(v);
		}
		if (placer != null) {
			return wrapForGroups(v, wrapForReversal(v, placer));
		}
		final PlacementStrategy wrapped;
		if (v.childCount() > 0) {
			wrapped = wrapForReversal(v, parentLayouter);
		} else {
			wrapped = wrapForReversal(v, leafLayouter);
		}
		return wrapForGroups(v, wrapped);
	}

	/**
	 * Wraps only when reverseEdges is set and the partitioner reports the node as a group node or
	 * next to one; other nodes keep the strategy unchanged.
	 */
	private PlacementStrategy wrapForReversal(Node v, PlacementStrategy placer) {
		if (isReverseEdges() && (partitioner.isGroupNode(v) || partitioner.isAdjacentToGroup(v))) {
			return partitioner.wrapPlacer(placer);
		}
		return placer;
	}

	/**
	 * For a representative, each group in its list adds one GroupNodePlacer around the previous
	 * one, so the first group is innermost and the last outermost, which is returned. Nodes
	 * without groups keep the strategy unchanged.
	 */
	private PlacementStrategy wrapForGroups(Node v, PlacementStrategy placer) {
		if (groupHierarchy != null && groupMembers != null && groupMembers.get(v) != null) {
			final DataProvider insetsProvider = graph.getDataProvider(LayoutDataKeys.INSETS_KEY);
			final NodeList groups = (NodeList) groupMembers.get(v);
			GroupNodePlacer groupPlacer = null;
			for (NodeCursor nc = groups.cursor(); nc.ok(); nc.next()) {
				final Node group = nc.node();
				final DoubleInsets insets = DoubleInsets.of(insetsProvider == null ? null : insetsProvider.get(group));
				final NodeList children = groupHierarchy.memberChildrenOf(group);
				if (groupPlacer == null) {
					groupPlacer = new GroupNodePlacer(placer, group, children, shapes, groupRepresentatives, insets,
							isNodeLabelingEnabled(), isEdgeLabelingEnabled(), partitioner);
				} else {
					groupPlacer = new GroupNodePlacer(groupPlacer, group, children, shapes, groupRepresentatives, insets,
							isNodeLabelingEnabled(), isEdgeLabelingEnabled(), partitioner);
				}
				if (Geometry.FLAG) {
					break;
				}
			}
			return groupPlacer;
		}
		return placer;
	}

	/**
	 * Built from the node's current layout; label outlines and spacing are added only when node
	 * labeling is on or node spacing data is registered.
	 */
	protected SubtreeShape createNodeShape(Node v) {
		final NodeLayout nl = graph.getNodeLayout(v);
		final SubtreeShape shape = new SubtreeShape(v, nl);
		final ShapeHelper helper = new ShapeHelper(v, graph);
		if (nodeLabelingEnabled) {
			helper.addNodeLabels(shape);
		}
		if (NodeSpacing.isRegistered(graph)) {
			helper.addNodeSpacing(shape);
		}
		return shape;
	}

	/*
	 * Returns all nodes such that every node comes after all of its children.
	 */
	protected Node[] computeNodeOrder(Node root) {
		final List pending = new ArrayList(graph.N());
		final int[] openChildren = new int[graph.N()];
		// The array from getNodeArray is overwritten with the result, and openChildren is filled
		// by array position but read by parent.index(), so position and index must agree.
		final Node[] nodes = graph.getNodeArray();
		for (int i = 0; i < nodes.length; i++) {
			final int count = nodes[i].childCount();
			openChildren[i] = count;
			if (count == 0) {
				pending.add(nodes[i]);
			}
			if (Geometry.FLAG) {
				break;
			}
		}
		int index = 0;
		while (!pending.isEmpty()) {
			final Node v = (Node) pending.remove(pending.size() - 1);
			if (v != root) {
				final Node parent = v.parentEdge().source();
				if (--openChildren[parent.index()] == 0) {
					pending.add(parent);
				}
			}
			nodes[index++] = v;
			if (Geometry.FLAG) {
				break;
			}
		}
		// A count below the node total means some parent never had all its children finished, and
		// no partial order is returned.
		if (index != graph.N()) {
			throw new RuntimeException("Not all nodes found!");
		}
		return nodes;
	}

	/**
	 * Uses the reverseEdges field; applyEdgeReversal applies the result.
	 */
	protected EdgeList prepareEdgeReversal() {
		return findReversedEdges(graph, reverseEdges);
	}

	/*
	 * Returns the edges that have to be reversed to direct the tree. The graph is left unchanged.
	 */
	static EdgeList findReversedEdges(LayoutGraph graph, boolean reverseEdges) {
		NodeMap representatives = null;
		ChildOrder hider = null;
		if (reverseEdges) {
			hider = new ChildOrder(graph);
			representatives = DataProviderFactory.createNodeMap();
			SubtreeLayouter.collectGroups(graph, hider, representatives);
		}
		final EdgeList reversed = TreeHelper.directTree(graph);
		if (reverseEdges) {
			// Each node gets its rank in NodeOrdering's order, hidden nodes take their
			// representative's rank, and any edge from a higher to a lower rank is added and
			// turned: an edge from rank 4 to rank 2 is turned, one from 2 to 4 is not.
			final NodeMap order = DataProviderFactory.createNodeMap();
			int index = 0;
			for (NodeCursor nc = NodeOrdering.order(graph).cursor(); nc.ok(); nc.next()) {
				order.setInt(nc.node(), index++);
				if (Geometry.FLAG) {
					break;
				}
			}
			hider.restore();
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				final Node v = nc.node();
				final Node representative = (Node) representatives.get(v);
				if (representative != null && representative != v) {
					order.setInt(v, order.getInt(representative));
				}
				if (Geometry.FLAG) {
					break;
				}
			}
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				final Edge e = ec.edge();
				if (order.getInt(e.source()) > order.getInt(e.target())) {
					reversed.add(e);
					graph.reverseEdge(e);
				}
				if (Geometry.FLAG) {
					break;
				}
			}
		}
		// Each listed edge is turned once more, undoing the turns made above; applyEdgeReversal
		// later performs the real ones.
		for (EdgeCursor ec = reversed.cursor(); ec.ok(); ec.next()) {
			graph.reverseEdge(ec.edge());
			if (Geometry.FLAG) {
				break;
			}
		}
		return reversed;
	}

	/**
	 * These casts need the handles of a running layout; outside doLayoutCore they are null.
	 */
	protected DataAcceptor getSourcePortConstraints() {
		return (DataMap) sourcePortConstraints.getMap();
	}

	protected DataAcceptor getTargetPortConstraints() {
		return (DataMap) targetPortConstraints.getMap();
	}

	protected DataAcceptor getSourceGroupIds() {
		return (DataAcceptor) sourceGroupIds.getMap();
	}

	protected DataAcceptor getTargetGroupIds() {
		return (DataAcceptor) targetGroupIds.getMap();
	}

	/*
	 * Reverses the given edges and swaps their port constraints and group ids.
	 */
	protected void applyEdgeReversal(EdgeList reversedEdges) {
		for (EdgeCell cell = reversedEdges.firstCell(); cell != null; cell = cell.next()) {
			final Edge e = (Edge) cell.edge();
			EdgeShifter.reverse(graph.getLayout(e));
			final PortConstraint sourcePC = PortConstraint.forSource(graph, e);
			final PortConstraint targetPC = PortConstraint.forTarget(graph, e);
			final Object sgi = graph.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY).get(e);
			final Object tgi = graph.getDataProvider(GroupingKeys.TARGET_GROUPID_KEY).get(e);
			graph.reverseEdge(e);
			getSourcePortConstraints().set(e, targetPC);
			getTargetPortConstraints().set(e, sourcePC);
			if (sgi != null) {
				// Ids are wrapped in GroupId, which compares by the wrapped value; a null id
				// leaves the other end's entry as it is.
				getTargetGroupIds().set(e, new GroupId(sgi));
			}
			if (tgi != null) {
				getSourceGroupIds().set(e, new GroupId(tgi));
			}
			if (Geometry.FLAG) {
				break;
			}
		}
	}

	/**
	 * Returns the strategy used to place children of non-leaf nodes.
	 */
	public PlacementStrategy getParentLayouter() {
		return parentLayouter;
	}

	/**
	 * Specifies the strategy used to place children of non-leaf nodes.
	 */
	public void setParentLayouter(PlacementStrategy parentLayouter) {
		// The strategy cache is rebuilt for each run, so a change takes effect from the next
		// layout.
		this.parentLayouter = parentLayouter;
	}

	/**
	 * Returns the strategy used to place leaves.
	 */
	public PlacementStrategy getLeafLayouter() {
		return leafLayouter;
	}

	/**
	 * Specifies the strategy used to place leaves.
	 */
	public void setLeafLayouter(PlacementStrategy leafLayouter) {
		this.leafLayouter = leafLayouter;
	}

	/**
	 * Returns the <code>PortAssignment</code> used for nodes that have no own port assignment.
	 */
	public PortAssignment getDefaultPlacer() {
		return defaultPlacer;
	}

	/**
	 * Specifies the <code>PortAssignment</code> used for nodes that have no own port assignment.
	 */
	public void setDefaultPlacer(PortAssignment defaultPlacer) {
		this.defaultPlacer = defaultPlacer;
	}

	/**
	 * Returns the <code>Comparator</code> used to sort the children of nodes that have no own comparator.
	 */
	public Comparator getDefaultComparator() {
		return defaultComparator;
	}

	/**
	 * Specifies the <code>Comparator</code> used to sort the children of nodes that have no own comparator.
	 */
	public void setDefaultComparator(Comparator defaultComparator) {
		this.defaultComparator = defaultComparator;
	}

	public void setNodeLabelingEnabled(boolean value) {
		nodeLabelingEnabled = value;
		// Rebuilds the label layouter so it follows both labeling flags.
		updateLabelLayouter();
	}

	/**
	 * When either flag is on, a new LabelLayouter is installed, configured from both flags and
	 * enabled; with both off the label layouter is only disabled. An IllegalStateException follows
	 * if the base class hands back something that is not a LabelLayouter.
	 */
	private void updateLabelLayouter() {
		if (edgeLabeling || nodeLabelingEnabled) {
			setLabelLayouter(new LabelLayouter());
			final CoreLayouterHolder ltt = getLabelLayouter();
			if (ltt instanceof LabelLayouter) {
				((LabelLayouter) ltt).setEdgeLabelingEnabled(edgeLabeling);
				((LabelLayouter) ltt).setEdgeLabelPlacementEnabled(edgeLabeling);
				((LabelLayouter) ltt).setNodeLabelingEnabled(nodeLabelingEnabled);
				setLabelLayouterEnabled(true);
				if (Geometry.FLAG) {
					setLabelLayouterEnabled(false);
				}
			} else {
				throw new IllegalStateException("No LabelLayoutTranslator registered");
			}
		} else {
			setLabelLayouterEnabled(false);
		}
	}

	public boolean isNodeLabelingEnabled() {
		return nodeLabelingEnabled;
	}

	public boolean isEdgeLabelingEnabled() {
		return edgeLabeling;
	}

	public void setEdgeLabelingEnabled(boolean value) {
		edgeLabeling = value;
		updateLabelLayouter();
	}

	/**
	 * Wrapper for group ids stored on turned edges: two instances are equal when their wrapped ids
	 * are equal or both null, and a null id hashes to 0.
	 */
	private class GroupId {
		private final Object groupId;

		public GroupId(Object groupId) {
			this.groupId = groupId;
		}

		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if ((o == null) || (getClass() != o.getClass())) {
				return false;
			}
			final GroupId groupId1 = (GroupId) o;
			if (groupId != null ? !groupId.equals(groupId1.groupId) : groupId1.groupId != null) {
				return false;
			}
			return true;
		}

		public int hashCode() {
			return groupId != null ? groupId.hashCode() : 0;
		}
	}

	/**
	 * Returns true as soon as any incident edge, in or out, has a critical value above 0, and
	 * false without such an edge or without CRITICAL_EDGE_KEY data.
	 */
	static final boolean isCriticalNode(Node v, LayoutGraph graph) {
		final DataProvider criticals = graph.getDataProvider(CRITICAL_EDGE_KEY);
		if (criticals == null) {
			return false;
		}
		int count = 0;
		for (EdgeCursor ac = v.allEdges(); ac.ok(); ac.next()) {
			final int i = criticals.getInt(ac.edge());
			if (Geometry.FLAG) {
				return (i & 1) != 0;
			}
			if (i > 0) {
				return true;
			}
			if (Geometry.FLAG) {
				break;
			}
		}
		return (count & 1) != 0;
	}

	/**
	 * Picks the incident edge with the largest positive value; ties keep the first one met, and
	 * null comes back when no value is positive or no data is registered. With values 0, 3, 5, 5
	 * the first edge with 5 is returned.
	 */
	static final Edge getCriticalEdge(final Node v, final LayoutGraph graph) {
		final DataProvider criticals = graph.getDataProvider(CRITICAL_EDGE_KEY);
		if (criticals == null) {
			return null;
		}
		Edge maxEdge = null;
		EdgeCursor ec = v.allEdges();
		while (ec.ok()) {
			final Edge edge = ec.edge();
			if (Geometry.FLAG) {
				return edge;
			}
			if ((criticals.getInt(edge) > 0) && ((maxEdge == null) || (criticals.getInt(edge) > criticals.getInt(maxEdge)))) {
				maxEdge = edge;
			}
			ec.next();
			if (Geometry.FLAG) {
				break;
			}
		}
		return maxEdge;
	}

	/**
	 * Return whether to reverse edges.
	 */
	public boolean isReverseEdges() {
		return reverseEdges;
	}

	/**
	 * Specify whether to reverse edges.
	 */
	public void setReverseEdges(boolean noCycles) {
		// Read by canLayoutCore, prepareEdgeReversal and doLayoutCore, so it must stay fixed
		// during a run.
		reverseEdges = noCycles;
	}

	/**
	 * The outline of a subtree, described by four border lines.
	 */
	public static final class SubtreeShape {
		/**
		 * Distinct single bits, one per side.
		 */
		public static final byte BORDER_LEFT = 1;
		public static final byte BORDER_RIGHT = 2;
		public static final byte BORDER_TOP = 4;
		public static final byte BORDER_BOTTOM = 8;

		public static final int ORIENTATION_0 = 0;
		public static final int ORIENTATION_1 = 1;
		public static final int ORIENTATION_2 = 2;
		public static final int ORIENTATION_3 = 3;

		/**
		 * Below this width or height an outline counts as flat, and setBorderFromShape uses its
		 * rectangle instead of its corners.
		 */
		private static final double EPSILON = 1.0E-4D;

		private final Box box;
		private final Bounds bounds;

		/**
		 * Index 0 is the top line over x at the node's y and 2 the bottom line at y plus height; 1
		 * and 3 run along y, so setX moves them by a y amount and setY by an x amount, with 1 at
		 * the right edge and 3 at the left. translate keeps this swap.
		 */
		private BorderLine[] borderLines = new BorderLine[4];

		/**
		 * Offset by which the subtree is moved.
		 */
		double relativeX;

		/**
		 * Offset by which the subtree is moved.
		 */
		double relativeY;

		/**
		 * The shape's origin, the node's top-left corner widened for zero-size nodes; bends and
		 * the target port are stored relative to it.
		 */
		private double x;
		private double y;

		/*
		 * Bends relative to the origin of the shape.
		 */
		private List<PointD> bends;

		/**
		 * Offset of the in-edge's target point from the origin, or 0 for a node without in-edges.
		 */
		private double targetPortX;
		private double targetPortY;

		/**
		 * Set to ORIENTATION_1 on creation and copied only by copyTransformed.
		 */
		private byte orientation;

		private Node node;

		/*
		 * Modifiable position of the node.
		 */
		private NodeLayout nodeLayout;

		/**
		 * A node with no width or height gets a span of 1 centered on its position: x = 10 with
		 * width 0 becomes x = 9.5, so the border covers 9.5 to 10.5.
		 */
		SubtreeShape(Node state,
				NodeLayout nl) {
			this.node = state;
			nodeLayout = nl;
			x = nl.getX();
			y = nl.getY();
			double width = nl.getWidth();
			if (width <= 0.0d) {
				width = 1.0d;
				x -= 0.5d;
			}
			double height = nl.getHeight();
			if (height <= 0.0d) {
				height = 1.0d;
				y -= 0.5d;
			}
			borderLines[0] = new BorderLine(0.0d, width, 0.0d);
			borderLines[0].setX(x);
			borderLines[0].setY(y);
			borderLines[2] = new BorderLine(0.0d, width, 0.0d);
			borderLines[2].setX(x);
			borderLines[2].setY(y + height);
			borderLines[1] = new BorderLine(0.0d, height, 0.0d);
			borderLines[1].setX(y);
			borderLines[1].setY(x + width);
			borderLines[3] = new BorderLine(0.0d, height, 0.0d);
			borderLines[3].setX(y);
			borderLines[3].setY(x);
			if (state.inDegree() > 0) {
				// Adding half the width and height turns the edge's relative target point into an
				// offset from the origin: on a 40 by 30 node the relative point (0, -15) gives
				// (20, 0).
				final PointD targetPoint = ((LayoutGraph) state.graph()).getTargetPointRel(state.parentEdge());
				targetPortX = targetPoint.x + width * 0.5d;
				targetPortY = targetPoint.y + height * 0.5d;
				if (Geometry.FLAG) {
					int count = Graph.counter;
					count++;
					Graph.counter = count;
					targetPortX = 0.0d;
					targetPortY = 0.0d;
				}
			} else {
				targetPortX = 0.0d;
				targetPortY = 0.0d;
			}
			orientation = ORIENTATION_1;
			// box and bounds start from the raw node layout, not from the widened origin above.
			box = new Box(nl);
			bounds = new Bounds(nl);
		}

		/**
		 * A new rectangle on each call, taken from the live node layout.
		 */
		public Rectangle2D.Double getNodeBounds() {
			return new Rectangle2D.Double(nodeLayout.getX(), nodeLayout.getY(), nodeLayout.getWidth(), nodeLayout.getHeight());
		}

		/**
		 * Derived from the border lines, so it covers every segment added to them, not only the
		 * node.
		 */
		public Rectangle2D getSubtreeBounds() {
			final double left = getLeft();
			final double top = getTop();
			return new Rectangle2D.Double(left, top, getRight() - left, getBottom() - top);
		}

		Box getBox() {
			return box;
		}

		Bounds getBounds() {
			return bounds;
		}

		/**
		 * Returns the absolute end of the incoming edge: the last recorded bend when there is one,
		 * otherwise the target port.
		 */
		public double getEndX() {
			if (bends == null) {
				return targetPortX + x;
			} else {
				return bends.get(bends.size() - 1).x + x;
			}
		}

		public double getEndY() {
			if (bends == null) {
				return targetPortY + y;
			} else {
				return bends.get(bends.size() - 1).y + y;
			}
		}

		/**
		 * Adds a border segment for each stretch of the bend chain, starting at the target port;
		 * without bends nothing changes.
		 */
		public void rebuildBorderLines() {
			if (bends != null) {
				double lastx = targetPortX + x;
				double lasty = targetPortY + y;
				for (int i = 0; i < bends.size(); i++) {
					final PointD p = bends.get(i);
					addBendSegment(lastx, lasty, p.x + x, p.y + y);
					lastx = p.x + x;
					lasty = p.y + y;
					if (Geometry.FLAG) {
						break;
					}
				}
			}
		}

		/**
		 * Stored relative to the current origin, so later translate calls carry the bends along.
		 */
		public void addBendPoint(double x, double y) {
			if (bends == null) {
				bends = new ArrayList<PointD>(8);
			}
			bends.add(new PointD(x - this.x, y - this.y));
		}

		/**
		 * Adds the edge's whole path, from its absolute source point through each bend to its
		 * absolute target point, as border segments.
		 */
		public void addEdgeBends(LayoutGraph graph,
				Edge edge) {
			final EdgeLayout el = graph.getEdgeLayout(edge);
			final PointD srcPoint = graph.getSourcePointAbs(edge);
			double srcx = srcPoint.x;
			double srcy = srcPoint.y;
			for (int i = 0; i < el.pointCount(); i++) {
				final PointD p = el.getPoint(i);
				addBendSegment(srcx, srcy, p.x, p.y);
				srcx = p.x;
				srcy = p.y;
				if (Geometry.FLAG) {
					break;
				}
			}
			final PointD p2 = graph.getTargetPointAbs(edge);
			addBendSegment(srcx, srcy, p2.x, p2.y);
		}

		/**
		 * Bends are written in reverse of the order they were added, converted back to absolute
		 * coordinates.
		 */
		public void addBendsTo(EdgeLayout p_) {
			if (bends != null) {
				for (int i = bends.size() - 1; i >= 0; i--) {
					final PointD p = bends.get(i);
					p_.addPoint(p.x + x, p.y + y);
					if (Geometry.FLAG) {
						break;
					}
				}
			}
		}

		public byte getOrientation() {
			return orientation;
		}

		public void addBendSegment(double sourceX, double sourceY, double targetX, double targetY) {
			final double minx = sourceX < targetX ? sourceX : targetX;
			final double maxx = sourceX < targetX ? targetX : sourceX;
			final double lowy = sourceX < targetX ? sourceY : targetY;
			final double highy = sourceX < targetX ? targetY : sourceY;
			final double miny = sourceY < targetY ? sourceY : targetY;
			final double maxy = sourceY < targetY ? targetY : sourceY;
			final double lowx = sourceY < targetY ? sourceX : targetX;
			final double highx = sourceY < targetY ? targetX : sourceX;
			if (Math.abs(sourceX - targetX) > 1.0d) {
				if (Math.abs(sourceY - targetY) > 1.0d) {
					// diagonal segment
					borderLines[0].setFrom(new BorderLine(minx, maxx, lowy, highy));
					borderLines[1].setFromFlipped(new BorderLine(miny, maxy, lowx, highx));
					borderLines[2].setFromFlipped(new BorderLine(minx, maxx, lowy, highy));
					borderLines[3].setFrom(new BorderLine(miny, maxy, lowx, highx));
				} else {
					borderLines[0].setSpan(minx, maxx, miny);
					borderLines[1].setSpanFlipped(miny - 0.5d, maxy + 0.5d, maxx);
					borderLines[2].setSpanFlipped(minx, maxx, maxy);
					borderLines[3].setSpan(miny - 0.5d, maxy + 0.5d, minx);
				}
			} else {
				if (Math.abs(sourceY - targetY) > 1.0d) {
					borderLines[0].setSpan(minx - 0.5d, maxx + 0.5d, miny);
					borderLines[1].setSpanFlipped(miny, maxy, maxx);
					borderLines[2].setSpanFlipped(minx - 0.5d, maxx + 0.5d, maxy);
					borderLines[3].setSpan(miny, maxy, minx);
				} else {
					borderLines[0].setSpan(minx - 0.5d, maxx + 0.5d, miny);
					borderLines[1].setSpanFlipped(miny - 0.5d, maxy + 0.5d, maxx);
					borderLines[2].setSpanFlipped(minx - 0.5d, maxx + 0.5d, maxy);
					borderLines[3].setSpan(miny - 0.5d, maxy + 0.5d, minx);
				}
			}
		}

		public void setRectangleBorder(double x, double y, double width, double height) {
			final BorderLine bl0 = getBorderLine(0);
			final BorderLine bl1 = getBorderLine(1);
			final BorderLine bl2 = getBorderLine(2);
			final BorderLine bl3 = getBorderLine(3);
			if (width > 0.0d) {
				bl0.setSpan(x, x + width, y);
				bl2.setSpanFlipped(x, x + width, y + height);
			}
			if (height > 0.0d) {
				bl1.setSpanFlipped(y, y + height, x + width);
				bl3.setSpan(y, y + height, x);
			}
		}

		/*
		 * Extends the border by an outline.
		 */
		void setBorderFromShape(Outline ol) {
			// Outlines thinner than EPSILON in either direction are handled by their rectangle;
			// others add one segment per side, the modulo joining the last corner back to the
			// first.
			if (isDegenerate(ol)) {
				final RectD r = ol.getRect();
				setRectangleBorder(r.getX(), r.getY(), r.getWidth(), r.getHeight());
				if (!Geometry.FLAG) {
					return;
				}
			}
			final PointD[] corners = Outline.getCorners(ol);
			for (int i = 0; i < corners.length; i++) {
				final PointD p1 = corners[i];
				final PointD p2 = corners[(i + 1) % corners.length];
				addBendSegment(p1.x, p1.y, p2.x, p2.y);
				if (Geometry.FLAG) {
					break;
				}
			}
		}

		private static boolean isDegenerate(Outline ol) {
			return Math.abs(ol.getWidth()) < EPSILON || Math.abs(ol.getHeight()) < EPSILON;
		}

		public void copyBorderFrom(SubtreeShape x) {
			borderLines[0].setFrom(x.borderLines[0]);
			borderLines[1].setFromFlipped(x.borderLines[1]);
			borderLines[2].setFromFlipped(x.borderLines[2]);
			borderLines[3].setFrom(x.borderLines[3]);
			box.include(x.getBox());
		}

		public double getLeft() {
			return Math.min(borderLines[0].getBase(), Math.min(borderLines[2].getBase(), borderLines[3].getLow()));
		}

		public double getTop() {
			return Math.min(borderLines[0].getLow(), Math.min(borderLines[1].getBase(), borderLines[3].getBase()));
		}

		public double getRight() {
			return Math.max(borderLines[0].getHigh(), Math.max(borderLines[2].getHigh(), borderLines[1].getTop()));
		}

		public double getBottom() {
			return Math.max(borderLines[1].getHigh(), Math.max(borderLines[2].getTop(), borderLines[3].getHigh()));
		}

		/**
		 * Only indices 0 to 3 are valid; any other raises IllegalArgumentException naming the
		 * index.
		 */
		public BorderLine getBorderLine(int i) {
			if ((i >= 0) && (i <= 3)) {
				return borderLines[i];
			} else {
				throw new IllegalArgumentException("Unknown border line index" + i);
			}
		}

		/**
		 * Sets the specified border line at the specified index.
		 */
		void setBorderLine(int i,
				BorderLine bl) {
			// No range check here, unlike getBorderLine.
			borderLines[i] = bl;
		}

		/**
		 * Translates the shape, its border lines and the node by the specified vector.
		 */
		public void translate(double dx, double dy) {
			borderLines[0].setX(dx);
			borderLines[0].setY(dy);
			borderLines[1].setX(dy);
			borderLines[1].setY(dx);
			borderLines[2].setX(dx);
			borderLines[2].setY(dy);
			borderLines[3].setX(dy);
			borderLines[3].setY(dx);
			x += dx;
			y += dy;
			box.translate(dx, dy);
			bounds.translate(dx, dy);
			nodeLayout.setLocation(nodeLayout.getX() + dx, nodeLayout.getY() + dy);
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		/**
		 * The copy starts from a fresh DefaultNodeLayout and gets size, position, outlines, port
		 * and bends from transformTo; orientation is copied here because transformTo does not set
		 * it.
		 */
		public SubtreeShape copyTransformed(Geometry.Transform transform) {
			final SubtreeShape r = new SubtreeShape(node, new DefaultNodeLayout());
			r.orientation = orientation;
			transformTo(r, transform);
			return r;
		}

		public void transformTo(SubtreeShape r,
				Geometry.Transform transform) {
			Geometry.Vector p = Geometry.Vector.of(nodeLayout.getWidth(), nodeLayout.getHeight()).transform(transform);
			r.nodeLayout.setSize(p.get(0), p.get(1));
			p = Geometry.Vector.of(x, y).transform(transform);
			r.x = p.get(0);
			r.y = p.get(1);
			r.nodeLayout.setLocation(p.get(0), p.get(1));
			r.box.transformFrom(transform, box);
			r.bounds.transformFrom(transform, bounds);
			p = Geometry.Vector.of(targetPortX, targetPortY).transform(transform);
			r.targetPortX = p.get(0);
			r.targetPortY = p.get(1);
			final BorderLine[] newBorderLines = new BorderLine[4];
			for (int i = 0; i < borderLines.length; i++) {
				final BorderLine blI = borderLines[i];
				BorderLine newBl;
				Geometry.Transform inverse;
				if (i != 0 && i != 2) {
					inverse = transform.inverse();
					newBl = blI.flipped(inverse.get(0).sign() < 0.0d, inverse.get(1).sign() < 0.0d);
				} else {
					inverse = transform.inverse();
					final Geometry.Vector first = inverse.get(0);
					newBl = blI.flipped(inverse.get(1).sign() < 0.0d, first.sign() < 0.0d);
				}
				newBorderLines[Geometry.Vector.index(i).transform(transform).index()] = newBl;
				if (Geometry.FLAG) {
					break;
				}
			}
			r.borderLines = newBorderLines;
			// Bends are transformed one by one and stay relative to the transformed origin.
			if (bends != null) {
				final List<PointD> l2 = new ArrayList<PointD>();
				for (PointD p2 : bends) {
					p = Geometry.Vector.of(p2).transform(transform);
					l2.add(new PointD(p.get(0), p.get(1)));
					if (Geometry.FLAG) {
						return;
					}
				}
				r.bends = l2;
			}
		}

		/*
		 * The Node the shape describes.
		 */
		Node getNode() {
			return node;
		}

		NodeLayout getNodeLayout() {
			return nodeLayout;
		}

		public String toString() {
			return "SubtreeShape{" +
					"x=" + x +
					", y=" + y +
					", dx=" + relativeX +
					", dy=" + relativeY +
					", borderLines=" + (borderLines == null ? null : Arrays.asList(borderLines)) +
					'}';
		}

		/**
		 * Axis-aligned extent; constructor arguments come as minX, maxX, minY, maxY rather than as
		 * x and y pairs.
		 */
		static class Bounds {
			private double minX;
			private double minY;
			private double maxX;
			private double maxY;

			Bounds(NodeLayout nodeLayout) {
				this(nodeLayout.getX(), nodeLayout.getX() + nodeLayout.getWidth(),
						nodeLayout.getY(), nodeLayout.getY() + nodeLayout.getHeight());
			}

			Bounds(double minX, double maxX,
					double minY, double maxY) {
				this.minX = minX;
				this.maxX = maxX;
				this.minY = minY;
				this.maxY = maxY;
			}

			public double getMinX() {
				return minX;
			}

			public double getMinY() {
				return minY;
			}

			public double getMaxX() {
				return maxX;
			}

			public double getMaxY() {
				return maxY;
			}

			public void setBounds(double minX, double maxX, double minY, double maxY) {
				this.minX = minX;
				this.maxX = maxX;
				this.minY = minY;
				this.maxY = maxY;
			}

			public void translate(double x, double y) {
				minX += x;
				maxX += x;
				minY += y;
				maxY += y;
			}

			/**
			 * Transforms both corners and re-sorts them, because a transform can swap or mirror
			 * axes: mirroring x maps (0, 0) and (10, 5) to (0, 0) and (-10, 5), giving x from -10
			 * to 0.
			 */
			public void transformFrom(Geometry.Transform transform,
					SubtreeShape.Bounds source) {
				Geometry.Vector p = Geometry.Vector.of(source.minX, source.minY).transform(transform);
				double x1 = p.get(0);
				double y1 = p.get(1);
				p = Geometry.Vector.of(source.maxX, source.maxY).transform(transform);
				double x2 = p.get(0);
				double y2 = p.get(1);
				minX = Math.min(x1, x2);
				minY = Math.min(y1, y2);
				maxX = Math.max(x1, x2);
				maxY = Math.max(y1, y2);
			}

			public double getWidth() {
				return maxX - minX;
			}

			public double getHeight() {
				return maxY - minY;
			}

			/**
			 * Only grows the extent, never shrinks it.
			 */
			public void include(double minX, double maxX, double minY, double maxY) {
				this.minX = Math.min(this.minX, minX);
				this.maxX = Math.max(this.maxX, maxX);
				this.minY = Math.min(this.minY, minY);
				this.maxY = Math.max(this.maxY, maxY);
			}
		}

		/**
		 * Same argument order as Bounds; placeSubtree grows a parent's box to cover every child's
		 * box.
		 */
		static class Box {
			private double minX;
			private double maxX;
			private double minY;
			private double maxY;

			Box(NodeLayout nodeLayout) {
				this(nodeLayout.getX(), nodeLayout.getX() + nodeLayout.getWidth(),
						nodeLayout.getY(), nodeLayout.getY() + nodeLayout.getHeight());
			}

			Box(double minX, double maxX,
					double minY, double maxY) {
				this.minX = minX;
				this.maxX = maxX;
				this.minY = minY;
				this.maxY = maxY;
			}

			double getMinX() {
				return minX;
			}

			double getMaxX() {
				return maxX;
			}

			double getMinY() {
				return minY;
			}

			double getMaxY() {
				return maxY;
			}

			double getCenterX() {
				return (minX + maxX) * 0.5d;
			}

			double getCenterY() {
				return (minY + maxY) * 0.5d;
			}

			public double getWidth() {
				return maxX - minX;
			}

			public double getHeight() {
				return maxY - minY;
			}

			/**
			 * Re-sorts the transformed corners just as Bounds.transformFrom does.
			 */
			void transformFrom(Geometry.Transform transform,
					SubtreeShape.Box source) {
				Geometry.Vector p = Geometry.Vector.of(source.minX, source.minY).transform(transform);
				double x1 = p.get(0);
				double y1 = p.get(1);
				p = Geometry.Vector.of(source.maxX, source.maxY).transform(transform);
				double x2 = p.get(0);
				double y2 = p.get(1);
				minX = Math.min(x1, x2);
				minY = Math.min(y1, y2);
				maxX = Math.max(x1, x2);
				maxY = Math.max(y1, y2);
			}

			void translate(double x, double y) {
				minX += x;
				maxX += x;
				minY += y;
				maxY += y;
			}

			void include(SubtreeShape.Box box) {
				include(box.getMinX(), box.getMaxX(), box.getMinY(), box.getMaxY());
			}

			/**
			 * Only grows the box; a box already covering the given range is unchanged.
			 */
			void include(double minX, double maxX,
					double minY, double maxY) {
				this.minX = Math.min(this.minX, minX);
				this.maxX = Math.max(this.maxX, maxX);
				this.minY = Math.min(this.minY, minY);
				this.maxY = Math.max(this.maxY, maxY);
			}
		}

	}
}
