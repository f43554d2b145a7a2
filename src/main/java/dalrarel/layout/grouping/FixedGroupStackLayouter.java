package dalrarel.layout.grouping;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.LayeredLayoutStage;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;

/**
 * Lays out the graph layer by layer.
 * <p>
 * Each group node without edges crossing its border forms a layer together with its
 * content; the remaining nodes form the last layer. Every layer is laid out on its own
 * by the inherited {@link LayeredLayoutStage} behavior, the group of the layer is resized
 * to the bounds of its content, and finally the layers are placed at the locations of
 * their groups, snapped to the grid if a grid size is set.
 * </p>
 */
public class FixedGroupStackLayouter extends LayeredLayoutStage {
	/**
	 * Built anew at the start of each doLayout call.
	 */
	private GroupHierarchy grouping;
	private GroupAlignmentBoundsCalculator boundsCalculator = new GroupAlignmentBoundsCalculator();

	/**
	 * Creates a new FixedGroupStackLayouter instance.
	 */
	public FixedGroupStackLayouter(final Layouter coreLayout) {
		super(coreLayout);
	}

	public FixedGroupStackLayouter() {
	}

	@Override
	public boolean canLayout(final LayoutGraph graph) {
		return super.canLayout(graph);
	}

	/**
	 * Assigns layers to the group nodes and their contained nodes.
	 *
	 * @param graph
	 *            the graph to traverse
	 * @param result
	 *            the node map for the layer information
	 * @return the number of layers in the graph
	 */
	protected int assignGroupLayers(final LayoutGraph graph, final NodeMap result) {
		final boolean flag = GroupHierarchy.flag;
		final NodeList topLevel = this.grouping.getDescendants(this.grouping.getRoot());
		topLevel.reverse();
		//initialize nodemap to -1 (unassigned)
		NodeCursor nc = graph.nodes();
		do {
			if (!nc.ok()) {
				break;
			}
			// -1 marks a node that has no layer yet.
			result.setInt(nc.node(), -1);
			nc.next();
		} while (!flag);

		int layer = 0;
		// first holds the group test, then the size of the last layer
		int count;
		nc = topLevel.nodes();
		while (true) {
			if (nc.ok()) {
				final Node group = nc.node();
				count = this.grouping.isGroupNode(group) ? 1 : 0;
				if (flag) {
					break;
				}
				// groups without crossing edges start a layer of their own
				if (count != 0 && this.grouping.getEdgesGoingIn(group).isEmpty()
						&& this.grouping.getEdgesGoingOut(group).isEmpty()
						&& this.assignNodeLayer(graph, group, result, layer) > 0) {
					layer++;
				}
				nc.next();
				continue;
			}
			// the nodes that are still unassigned form the last layer
			count = this.assignNodeLayer(graph, null, result, layer);
			break;
		}
		if (count > 0) {
			layer++;
		}
		return layer;
	}

	/**
	 * Assigns the given layer to every unassigned descendant of parent, but not to parent itself.
	 * Assigned subtrees are skipped entirely. Returns the number of nodes newly assigned.
	 */
	int assignNodeLayer(final Graph graph, final Node parent,
			final NodeMap result, final int layer) {
		final boolean flag = GroupHierarchy.flag;
		int counter = 0;
		final NodeList children = this.grouping.getChildren(parent);
		for (final NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
			final Node n = nc.node();
			final int l = result.getInt(n);
			if (flag) {
				return l;
			}
			if (l < 0) {
				result.setInt(n, layer);
				counter++;
				if (this.grouping.isGroupNode(n)) {
					counter += this.assignNodeLayer(graph, n, result, layer);
				}
			}
			if (flag) {
				break;
			}
		}
		return counter;
	}

	@Override
	public void doLayout(final LayoutGraph graph) {
		final boolean flag = GroupHierarchy.flag;
		if (graph.isEmpty()) {
			return;
		}
		final double gridSize = this.getGridSize();

		// determine content of each layer
		this.grouping = new GroupHierarchy(graph);
		// Group sizes are read under the minimum-size key of the inherited stage.
		this.boundsCalculator.setDataKey(this.getMinimumSize2());
		final NodeMap layerMap = graph.createNodeMap();
		final int layers = this.assignGroupLayers(graph, layerMap);
		final NodeList[] nodes = new NodeList[layers];
		final EdgeList[] edges = new EdgeList[layers];
		final RectD[] layerBounds = new RectD[layers];
		final Node[] groups = new Node[layers];
		int layer = 0;
		// distribute the nodes and edges to their layers and hide them
		prepare: {
			while (layer < layers) {
				nodes[layer] = new NodeList();
				edges[layer] = new EdgeList();
				layer++;
				if (flag) {
					break prepare;
				}
			}
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				final Edge e = ec.edge();
				// An edge belongs to the layer of its source node.
				final int l = layerMap.getInt(e.source());
				edges[l].add(e);
				if (flag) {
					break;
				}
				graph.hide(e);
			}
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				final Node n = nc.node();
				final int l = layerMap.getInt(n);
				nodes[l].add(n);
				if (flag) {
					break;
				}
				graph.hide(nc.node());
			}
			layer = 0;
		}
		// ok, now we can layout each layer
		NodeCursor nc = null;
		boolean pending = false;
		// Each pass shows only the nodes and edges of one layer, so the inherited layout sees only
		// that layer.
		for (; layer < layers; layer++) {
			nc = nodes[layer].nodes();
			if (flag) {
				pending = true;
				break;
			}
			for (; nc.ok(); nc.next()) {
				graph.unhide(nc.node());
			}
			for (EdgeCursor ec = edges[layer].edges(); ec.ok(); ec.next()) {
				graph.unhide(ec.edge());
			}
			super.doLayout(graph);
			// the first parent that lies in a higher layer becomes the group of this layer
			for (nc = graph.nodes(); nc.ok(); nc.next()) {
				final Node parent = this.grouping.getParent(nc.node());
				if (parent != null && layerMap.getInt(parent) > layer) {
					groups[layer] = parent;
					break;
				}
			}
			final Node layerGroup = groups[layer];
			if (layerGroup != null) {
				// we first create a bounding box for the content inside the
				// current layer
				final Rectangle contentBBox = graph.getBoundingBox();
				// get bounds of the group of the current layer
				final Rectangle2D currentNodeBounds = this.boundsCalculator
						.computeBounds(graph, groups[layer], this.grouping.getChildren(groups[layer]));
				// distance of the bounds center to the nearest grid point; none without a grid
				final double xoffset = gridSize <= 0 ? 0 : Math.round(currentNodeBounds.getCenterX()
						/ gridSize) * gridSize
						- currentNodeBounds.getCenterX();
				final double yoffset = gridSize <= 0 ? 0 : Math.round(currentNodeBounds.getCenterY()
						/ gridSize) * gridSize
						- currentNodeBounds.getCenterY();
				// enlarge the bounds so that their center lies on the grid
				if (xoffset < 0) {
					currentNodeBounds.setFrame(
							currentNodeBounds.getX() + 2 * xoffset,
							currentNodeBounds.getY(),
							currentNodeBounds.getWidth() - 2 * xoffset,
							currentNodeBounds.getHeight());
					if (flag) {
						currentNodeBounds.setFrame(currentNodeBounds.getX(),
								currentNodeBounds.getY(),
								currentNodeBounds.getWidth() + 2 * xoffset,
								currentNodeBounds.getHeight());
					}
				} else {
					currentNodeBounds.setFrame(currentNodeBounds.getX(), currentNodeBounds
							.getY(), currentNodeBounds.getWidth() + 2 * xoffset,
							currentNodeBounds.getHeight());
				}
				if (yoffset < 0) {
					currentNodeBounds.setFrame(currentNodeBounds.getX(),
							currentNodeBounds.getY() + 2 * yoffset,
							currentNodeBounds.getWidth(),
							currentNodeBounds.getHeight() - 2 * yoffset);
					if (flag) {
						currentNodeBounds.setFrame(currentNodeBounds.getX(),
								currentNodeBounds.getY(),
								currentNodeBounds.getWidth(),
								currentNodeBounds.getHeight() + 2 * yoffset);
					}
				} else {
					currentNodeBounds.setFrame(currentNodeBounds.getX(), currentNodeBounds
							.getY(), currentNodeBounds.getWidth(), currentNodeBounds
							.getHeight() + 2 * yoffset);
				}

				// compute layer bounds
				layerBounds[layer] = new RectD(currentNodeBounds.getX(), currentNodeBounds
						.getY(), contentBBox.width, contentBBox.height);

				graph.setSize(groups[layer], currentNodeBounds.getWidth(), currentNodeBounds
						.getHeight());
			}
			// The layer is hidden again so that the next pass sees only its own layer.
			for (EdgeCursor ec = edges[layer].edges(); ec.ok(); ec.next()) {
				graph.hide(ec.edge());
			}
			for (nc = nodes[layer].nodes(); nc.ok(); nc.next()) {
				graph.hide(nc.node());
			}
		}
		if (!pending) {
			layer = 0;
		}
		// unhide the nodes of all layers
		while (true) {
			if (pending) {
				while (true) {
					if (!nc.ok()) {
						layer++;
						break;
					}
					graph.unhide(nc.node());
					nc.next();
					if (flag) {
						break;
					}
				}
				if (flag) {
					break;
				}
				pending = false;
			} else if (layer < layers) {
				nc = nodes[layer].nodes();
				pending = true;
			} else {
				break;
			}
		}
		// Edges are shown only after the nodes of every layer are visible, so both end nodes of
		// each edge are present.
		for (int i = 0; i < layers; i++) {
			EdgeCursor ec = edges[i].edges();
			do {
				if (ec.ok()) {
					graph.unhide(ec.edge());
				} else {
					break;
				}
				ec.next();
				if (flag) {
					break;
				}
			} while (!flag);
			if (flag) {
				break;
			}
		}
		// now place the layers at the locations of their groups
		if (gridSize <= 0) {
			// The last layer holds the remaining nodes and has no group, so placement starts at
			// layers - 2.
			for (int i = layers - 2; i >= 0; i--) {
				final Node g = groups[i];
				this.placeLayer(graph, nodes[i], edges[i], graph.getLocation(g),
						layerBounds[i]);
				if (flag) {
					return;
				}
			}
		} else {
			// snap the offsets of the groups to the grid
			for (int i = layers - 2; i >= 0; i--) {
				final Node g = groups[i];
				// Example: grid 10, group at x = 123 and layer bounds at x = 100. round(2.3) * 10
				// = 20, so the layer is placed at x = 120.
				final double xoffset = Math.round((graph.getX(g) - layerBounds[i].getX())
						/ gridSize)
						* gridSize;
				final double yoffset = Math.round((graph.getY(g) - layerBounds[i].getY())
						/ gridSize)
						* gridSize;
				final double x = layerBounds[i].getX() + xoffset;
				final double y = layerBounds[i].getY() + yoffset;
				this.placeLayer(graph, nodes[i], edges[i], new PointD(x, y), layerBounds[i]);
				if (flag) {
					return;
				}
			}
		}
		this.grouping.dispose();
		graph.disposeNodeMap(layerMap);
	}
}
