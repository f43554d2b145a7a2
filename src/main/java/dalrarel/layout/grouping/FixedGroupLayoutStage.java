package dalrarel.layout.grouping;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.CompositeLayouter;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.GraphLayoutMapper;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.PortConstraint;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.layout.hierarchic.core.HierarchicLayouter;

/**
 * Layout stage that keeps the content of fixed group nodes unchanged.
 *
 * <p>
 * Before the core layouter runs, edges that cross the border of a fixed group
 * are connected to the group node itself and the content of the group is hidden.
 * Afterwards the content is moved along with its group node, the edges are
 * reconnected to their original end nodes and then handled according to the
 * edge mode.
 * </p>
 */
public class FixedGroupLayoutStage extends AbstractLayoutStage {
	/**
	 * The data provider key for fixed group nodes.
	 * A provider registered with this key maps nodes to boolean values,
	 * specifying whether the node in question is a fixed group node or not.
	 * If there is no provider registered, all group nodes are considered fixed.
	 */
	public static final Object FIXED_GROUP_NODES_KEY = "y.layout.grouping.FixedGroupLayoutStage.FIXED_GROUP_NODES_DPKEY";
	/**
	 * The data provider key under which the reconnected edges are marked
	 * when they are laid out in {@link #MODE_PRESERVE}.
	 * This provider maps edges to boolean values.
	 */
	public static final Object INTER_EDGES_KEY = "y.layout.grouping.FixedGroupLayoutStage.INTER_EDGES_DPKEY";
	/**
	 * Hides the content of the fixed groups in collectFixedGroups and shows it all again at the
	 * start of restoreGraph.
	 */
	private ChildOrder interEdgeHelper;
	/**
	 * Maps each edge whose source was moved to its group node to the original source node.
	 */
	private Map sourceNodeByEdge;
	private Map targetNodeByEdge;
	private Map groupOffsets;
	/**
	 * The three saved providers are put back in doLayout's finally block, so the keys are restored
	 * even when the core layouter throws.
	 */
	private DataProvider savedSecondaryProvider;
	private DataProvider savedTertiaryProvider;
	private DataProvider savedPrimaryProvider;
	/**
	 * In this mode the ends of reconnected edges that have no fixed port
	 * constraint are moved to the centers of their nodes.
	 * This mode is the default.
	 */
	public static final byte MODE_DEFAULT = 0;
	/**
	 * In this mode the reconnected edges are laid out by the layouter
	 * returned by {@link #getCoreLayouter2()}.
	 */
	public static final byte MODE_PRESERVE = 3;
	/**
	 * In this mode the paths of the reconnected edges are reset
	 * by {@link EdgeShifter#resetPath}.
	 */
	public static final byte MODE_ROUTE = 4;
	private byte edgeMode = MODE_DEFAULT;
	private Layouter coreLayouter;

	/**
	 * Creates a FixedGroupLayoutStage instance without core layouter.
	 */
	public FixedGroupLayoutStage() {
	}

	/**
	 * Creates an FixedGroupLayoutStage instance with the specified
	 * coreLayouter.
	 * @param coreLayouter the layouter to wrap around.
	 */
	public FixedGroupLayoutStage(final Layouter coreLayouter) {
		super(coreLayouter);
	}

	/**
	 * Sets the edge mode.
	 * @param edgeMode
	 * @see #getEdgeMode()
	 */
	public void setEdgeMode(final byte edgeMode) {
		this.edgeMode = edgeMode;
	}

	/**
	 * Gets the edge mode.
         *
	 * @see #setEdgeMode(byte)
         * @see #MODE_DEFAULT
         * @see #MODE_PRESERVE
         * @see #MODE_ROUTE
	 */
	public byte getEdgeMode() {
		return edgeMode;
	}

	/**
	 * Sets the layouter used for the reconnected edges in {@link #MODE_PRESERVE}.
	 */
	public void setCoreLayouter2(final Layouter coreLayouter) {
		this.coreLayouter = coreLayouter;
	}

	/**
	 * Returns the layouter used for the reconnected edges in {@link #MODE_PRESERVE}.
	 * A default layouter is created if none has been set.
	 */
	public Layouter getCoreLayouter2() {
		if (this.coreLayouter == null) {
			this.coreLayouter = this.createDefaultCoreLayouter();
		}
		return this.coreLayouter;
	}

	/**
	 * Creates the default layouter for the reconnected edges.
	 */
	private Layouter createDefaultCoreLayouter() {
		final HierarchicLayouter gl = new HierarchicLayouter();
		gl.setEdgeDataKey(INTER_EDGES_KEY);
		// Needs the INTER_EDGES_KEY marks that restoreGraph registers before this layouter runs.
		gl.setOrientation((byte) 2);
		gl.getDistanceSettings().setMinimumDistance(4.0);
		gl.setSortWeight(0.0);
		final GroupPlacer pl = new GroupPlacer();
		pl.setOrthogonalRouting(false);
		return new CompositeLayouter(pl, gl);
	}

	@Override
	public boolean canLayout(final LayoutGraph graph) {
		if (this.getCoreLayouter() != null) {
			final GraphLayoutMapper glm = new GraphLayoutMapper(graph);
			// prepare the graph like doLayout does before asking the core layouter
			this.collectFixedGroups(glm);
			return this.getCoreLayouter().canLayout(glm);
		}
		return true;
	}

	@Override
	public void doLayout(final LayoutGraph graph) {
		if (this.getCoreLayouter() != null) {
			this.collectFixedGroups(graph);
			try {
				this.doLayoutCore(graph);
			} finally {
				// If a key had no provider before, nothing is saved here and the key stays
				// removed.
				if (this.savedPrimaryProvider != null) {
					graph.addDataProvider(LayoutDataKeys.PRIMARY_KEY, this.savedPrimaryProvider);
					this.savedPrimaryProvider = null;
				}
				if (this.savedSecondaryProvider != null) {
					graph.addDataProvider(LayoutDataKeys.SECONDARY_KEY, this.savedSecondaryProvider);
					this.savedSecondaryProvider = null;
				}
				if (this.savedTertiaryProvider != null) {
					graph.addDataProvider(LayoutDataKeys.TERTIARY_KEY, this.savedTertiaryProvider);
					this.savedTertiaryProvider = null;
				}

			}

			// Runs after the providers are put back, so a MODE_PRESERVE layout in restoreGraph
			// sees the original providers.
			this.restoreGraph(graph);

		}
	}

	/**
	 * Connects the edges crossing the border of fixed groups to the group nodes,
	 * records the position of each group's content relative to its group node
	 * and hides the content of the fixed groups.
	 */
	void collectFixedGroups(final LayoutGraph graph) {
		final boolean flag = GroupHierarchy.flag;
		this.interEdgeHelper = new ChildOrder(graph);

		// these map the reconnected edges to their original end nodes
		this.sourceNodeByEdge = new HashMap();
		this.targetNodeByEdge = new HashMap();

		// this maps each fixed group node to the offset of its content's bounds
		// relative to the position of the group node
		this.groupOffsets = new HashMap();

		final GroupHierarchy grouping = new GroupHierarchy(graph);
		DataProvider dp = graph.getDataProvider(FIXED_GROUP_NODES_KEY);
		final DataProvider isFixed;
		if (dp != null) {
			isFixed = dp;
		} else {
			// if no provider is registered every group is considered to be fixed
			isFixed = new ObjectDataProvider() {
				@Override
				public Object get(final Object dataHolder) {
					return Boolean.TRUE;
				}

				@Override
				public boolean getBool(final Object dataHolder) {
					return true;
				}
			};
		}
		// This is a one-element array so that the anonymous visitor can write to it.
		final boolean[] hasFixedGroupsOnly = new boolean[] { true };
		final NodeList fixedGroups = new NodeList();

		// Only the topmost fixed groups are visited; fixed groups nested in them are not visited
		// on their own. Non-fixed groups are searched for fixed groups below them.
		this.traverseGroups(grouping, new GroupVisitor() {
			@Override
			public boolean accept(final Node node) {
				if (isFixed.getBool(node)) {
					fixedGroups.add(node);
					return true;
				} else {
					hasFixedGroupsOnly[0] = false;
					return false;
				}
			}

			@Override
			public void visit(final Node group) {
				final boolean flag = GroupHierarchy.flag;
				// connect the edges entering the group to the group node
				EdgeCursor ec = grouping.getEdgesGoingIn(group).edges();
				Edge currentEdge = null;
				Node currentEnd = null;
				boolean pending = false;
				while (ec.ok()) {
					currentEdge = ec.edge();
					currentEnd = currentEdge.target();
					if (flag) {
						pending = true;
						break;
					}
					// An edge that already ends at the group node is not recorded, so restoreGraph
					// leaves it untouched.
					if (currentEnd != group) {
						FixedGroupLayoutStage.this.targetNodeByEdge.put(currentEdge,
								currentEdge.target());
						// The absolute end point is taken before the change and set again
						// afterwards, so the drawn end stays where it was.
						final PointD tgtPort = graph.getTargetPointAbs(currentEdge);
						graph.changeEdge(currentEdge, currentEdge.source(), group);
						graph.setTargetPointAbs(currentEdge, tgtPort);
					}
					ec.next();
				}
				// connect the edges leaving the group to the group node
				if (!pending) {
					ec = grouping.getEdgesGoingOut(group).edges();
				}
				while (true) {
					if (pending) {
						if (currentEnd != group) {
							FixedGroupLayoutStage.this.sourceNodeByEdge.put(currentEdge,
									currentEdge.source());
							final PointD srcPort = graph.getSourcePointAbs(currentEdge);
							graph.changeEdge(currentEdge, group, currentEdge.target());
							graph.setSourcePointAbs(currentEdge, srcPort);
						}
						ec.next();
						if (flag) {
							break;
						}
						pending = false;
					} else if (ec.ok()) {
						currentEdge = ec.edge();
						currentEnd = currentEdge.source();
						pending = true;
					} else {
						break;
					}
				}

				// Example: the content's bounds start at (120, 80) and the group is at (100, 50),
				// so the offset is (20, 30).
				final NodeList groupContent = grouping.getDescendants(group);
				final Rectangle2D boundingBox = EdgeShifter.getBounds(graph, groupContent
						.nodes());
				// save the offset of the content's bounds relative
				// to the position of the group node.
				final PointD offset = new PointD(boundingBox.getX() - graph.getX(group), boundingBox.getY()
								- graph.getY(group));
				FixedGroupLayoutStage.this.groupOffsets.put(group, offset);
			}
		});

		// hide contents
		final NodeList fixedNodes = new NodeList();
		// The nodes are collected first and hidden afterwards, because the traversal above still
		// needed the full hierarchy.
		NodeCursor nc = fixedGroups.nodes();
		while (true) {
			if (nc.ok()) {
				fixedNodes.addAll(grouping.getDescendants(nc.node()));
				nc.next();
				if (flag) {
					break;
				}
				if (!flag) {
					continue;
				}
				Graph.counter++;
			}
			nc = fixedNodes.nodes();
			break;
		}
		while (true) {
			if (nc.ok()) {
				this.interEdgeHelper.hide(nc.node());
				nc.next();
				if (flag) {
					break;
				}
				continue;
			}
			grouping.dispose();

			// save the registered data providers
			this.savedPrimaryProvider = graph.getDataProvider(LayoutDataKeys.PRIMARY_KEY);
			this.savedSecondaryProvider = graph.getDataProvider(LayoutDataKeys.SECONDARY_KEY);
			this.savedTertiaryProvider = graph.getDataProvider(LayoutDataKeys.TERTIARY_KEY);
			break;
		}

		// The saved fields still hold the providers, so doLayout puts them back after the core
		// layout.
		if (hasFixedGroupsOnly[0]) {
			// if every group is fixed, the providers are removed during the core layout
			graph.removeDataProvider(LayoutDataKeys.PRIMARY_KEY);
			graph.removeDataProvider(LayoutDataKeys.SECONDARY_KEY);
			graph.removeDataProvider(LayoutDataKeys.TERTIARY_KEY);
			if (!flag) {
				return;
			}
		}
		// otherwise fixed nodes are excluded from the primary provider
		if (this.savedPrimaryProvider != null) {
			final DataProvider frozenDP = new ObjectDataProvider() {
				// The delegate is copied into a final field because doLayout clears
				// savedPrimaryProvider after the layout.
				private final DataProvider delegate = FixedGroupLayoutStage.this.savedPrimaryProvider;

				@Override
				public Object get(final Object dataHolder) {
					return this.getBool(dataHolder) ? Boolean.TRUE : Boolean.FALSE;
				}

				@Override
				public boolean getBool(final Object dataHolder) {
					// isFixed is asked about every node here, not only about group nodes.
					return this.delegate.getBool(dataHolder) && !isFixed.getBool(dataHolder);
				}
			};
			graph.addDataProvider(LayoutDataKeys.PRIMARY_KEY, frozenDP);
		}
	}

	/**
	 * Restores the original graph after the core layouting.
	 */
	void restoreGraph(final LayoutGraph graph) {
		final boolean flag = GroupHierarchy.flag;
		// Must come before the new GroupHierarchy is built, so the hierarchy contains the group
		// content again.
		this.interEdgeHelper.unhideAll();
		final GroupHierarchy grouping = new GroupHierarchy(graph);
		this.traverseGroups(grouping, new GroupVisitor() {
			private final DataProvider fixedNodeProvider;
			{
				// Must select the same groups as in collectFixedGroups, since visit reads an
				// offset that was recorded for each visited group.
				DataProvider dp = graph.getDataProvider(FIXED_GROUP_NODES_KEY);
				if (dp != null) {
					this.fixedNodeProvider = dp;
				} else {
					// if no provider is registered every group is considered to
					// be fixed
					this.fixedNodeProvider = new ObjectDataProvider() {
						@Override
						public Object get(final Object dataHolder) {
							return Boolean.TRUE;
						}

						@Override
						public boolean getBool(final Object dataHolder) {
							return true;
						}
					};
				}
			}

			@Override
			public boolean accept(final Node node) {
				return this.fixedNodeProvider.getBool(node);
			}

			@Override
			public void visit(final Node group) {
				// move the content along with its group node
				final NodeList gn = grouping.getDescendants(group);
				final PointD offset = (PointD) FixedGroupLayoutStage.this.groupOffsets
						.get(group);
				final Rectangle2D boundingBox = EdgeShifter.getBounds(graph, gn.nodes());
				// Example: the group is now at (300, 200) with offset (20, 30), and the content's
				// bounds start at (0, 0). The content moves by (320, 230).
				EdgeShifter.moveBy(graph, gn.nodes(), graph.getX(group) + offset.x
						- boundingBox.getX(), graph.getY(group) + offset.y - boundingBox.getY());
			}
		});

		// reconnect the edges to their original end nodes and mark them
		final EdgeMap interEdges = graph.createEdgeMap();
		Iterator it = this.sourceNodeByEdge.keySet().iterator();

		Edge currentEdge;
		while (true) {
			if (it.hasNext()) {
				currentEdge = (Edge) it.next();
				// The end point is kept in absolute coordinates across the change of the source
				// node.
				final PointD srcPort = graph.getSourcePointAbs(currentEdge);
				graph.changeEdge(currentEdge, (Node) this.sourceNodeByEdge
						.get(currentEdge), currentEdge.target());
				graph.setSourcePointAbs(currentEdge, srcPort);
				interEdges.setBool(currentEdge, true);
				if (flag) {
					break;
				}
				continue;
			}
			it = this.targetNodeByEdge.keySet().iterator();
			break;
		}
		restore: {
			boolean partial = false;
			while (it.hasNext()) {
				currentEdge = (Edge) it.next();
				final PointD tgtPort = graph.getTargetPointAbs(currentEdge);
				final Node target = (Node) this.targetNodeByEdge.get(currentEdge);
				graph.changeEdge(currentEdge, currentEdge.source(), target);
				graph.setTargetPointAbs(currentEdge, tgtPort);
				interEdges.setBool(currentEdge, true);
				if (flag) {
					partial = true;
					break;
				}
			}
			if (!partial && this.edgeMode == MODE_ROUTE) {
				// reset the paths of the reconnected edges
				final EdgeCursor ec = graph.edges();
				while (ec.ok()) {
					currentEdge = ec.edge();
					if (flag) {
						break restore;
					}
					if (interEdges.getBool(currentEdge)) {
						EdgeShifter.resetPath(graph, currentEdge);
					}
					ec.next();
				}
			} else if (this.edgeMode == MODE_PRESERVE) {
				final Object key = INTER_EDGES_KEY;
				// Any provider already registered under the key is put back afterwards; if there
				// was none, the key is removed again.
				final DataProvider oldData = graph.getDataProvider(key);
				graph.addDataProvider(key, interEdges);
				this.getCoreLayouter2().doLayout(graph);
				if (oldData == null) {
					graph.removeDataProvider(key);
					if (flag) {
						graph.addDataProvider(key, oldData);
					}
				} else {
					graph.addDataProvider(key, oldData);
				}
			} else if (this.edgeMode == MODE_DEFAULT) {
				// dock the unconstrained ends of the reconnected edges at the node centers
				DataProvider pcDP = graph
						.getDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
				final Iterator it1 = this.sourceNodeByEdge.keySet().iterator();
				while (true) {
					if (it1.hasNext()) {
						currentEdge = (Edge) it1.next();
						// Ends with a fixed port constraint keep their docking point.
						if (this.isConstrainedEdge(currentEdge, pcDP)) {
							continue;
						}
						graph.setSourcePointRel(currentEdge, PointD.ORIGIN);
						if (!flag) {
							continue;
						}
					} else {
						// Once the sources are done, the target constraints are used for the
						// target ends.
						pcDP = graph.getDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
					}
					break;
				}
				final Iterator it2 = this.targetNodeByEdge.keySet().iterator();
				while (it2.hasNext()) {
					currentEdge = (Edge) it2.next();
					if (!this.isConstrainedEdge(currentEdge, pcDP)) {
						graph.setTargetPointRel(currentEdge, PointD.ORIGIN);
						if (flag) {
							break restore;
						}
					}
				}
			}
			grouping.dispose();
			graph.disposeEdgeMap(interEdges);

			// free resources
			this.interEdgeHelper = null;
			this.sourceNodeByEdge = null;
			this.targetNodeByEdge = null;
			this.groupOffsets = null;
		}
		if (Graph.counter != 0) {
			GroupHierarchy.flag = !flag;
		}
	}

	/**
	 * Returns false when there is no provider or when the value is not a PortConstraint, including
	 * null.
	 */
	boolean isConstrainedEdge(final Edge e, final DataProvider pcDP) {
		if (pcDP == null) {
			return false;
		}
		if (!(pcDP.get(e) instanceof PortConstraint)) {
			return false;
		}
		return ((PortConstraint) pcDP.get(e)).isFixed();
	}

	/**
	 * Traverses the group nodes depth first, starting at the top level.
	 * Accepted groups are visited and their children are not traversed.
	 */
	private void traverseGroups(final GroupHierarchy grouping, final GroupVisitor visitor) {
		final boolean flag = GroupHierarchy.flag;
		// Holds group nodes only, with the top-level groups in their original order.
		final NodeList postorder = new NodeList();
		final NodeCursor nc = grouping.getChildren(grouping.getRoot()).nodes();
		// holds the last group test, then whether the stack is empty
		boolean done = false;
		boolean pending = false;
		while (nc.ok()) {
			final Node currentNode = nc.node();
			done = grouping.isGroupNode(currentNode);
			if (flag) {
				pending = true;
				break;
			}
			if (done) {
				postorder.add(currentNode);
			}
			nc.next();
		}
		while (true) {
			if (!pending) {
				done = postorder.isEmpty();
				pending = true;
				continue;
			}
			if (done) {
				return;
			}
			final Node currentNode = postorder.pop();
			// An accepted group is not searched further. Only the children of rejected groups are
			// added.
			if (visitor.accept(currentNode)) {
				visitor.visit(currentNode);
				if (!flag) {
					pending = false;
					continue;
				}
			}
			final NodeCursor ncc = grouping.getChildren(currentNode).nodes();
			// Children are pushed from last to first, so the first child is popped first.
			ncc.toLast();
			pending = false;
			while (ncc.ok()) {
				final Node child = ncc.node();
				done = grouping.isGroupNode(child);
				if (flag) {
					pending = true;
					break;
				}
				if (done) {
					postorder.push(child);
				}
				ncc.prev();
			}
		}
	}

	/**
	 * GroupVisitor defines the callbacks used when traversing groups.
	 */
	private interface GroupVisitor {
		boolean accept(Node groupNode);

		void visit(Node groupNode);
	}
}
