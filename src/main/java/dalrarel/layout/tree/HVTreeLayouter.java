package dalrarel.layout.tree;

import java.util.Comparator;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.GraphException;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.algo.TreeHelper;
import dalrarel.layout.mapping.grouping.GroupNodeHider;
import dalrarel.layout.mapping.AbstractLayouter;
import dalrarel.layout.mapping.CoreLayouterHolder;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Lays out a tree where each node puts its children either in a row below and to the right of it
 * (horizontal) or in a column to the right of and below it (vertical). The SUBTREE_ORIENTATION
 * data provider chooses the style per node.
 */
public class HVTreeLayouter extends AbstractLayouter {
	public static final Object SUBTREE_ORIENTATION = "y.layout.tree.HVTreeLayouter.SUBTREE_ORIENTATION";

	public static final Object HORIZONTAL_SUBTREE = "y.layout.tree.HVTreeLayouter.HORIZONTAL_SUBTREE";

	public static final Object VERTICAL_SUBTREE = "y.layout.tree.HVTreeLayouter.VERTICAL_SUBTREE";

	private double horizontalGap = 10.d;

	private double verticalGap = 10.d;

	private NodeMap nodeSizes;

	private TreeIndex tree;

	protected LayoutGraph graph;

	private Comparator childComparator;

	public HVTreeLayouter() {
		// Group nodes stay in the graph and are laid out like ordinary tree nodes.
		final CoreLayouterHolder groupNodeHider = getGroupNodeHider();
		if (groupNodeHider instanceof GroupNodeHider) {
			((GroupNodeHider) groupNodeHider).setHideGroups(false);
		}
	}

	public void setHorizontalGap(final double horizontalGap) {
		this.horizontalGap = horizontalGap;
	}

	public double getHorizontalGap() {
		return horizontalGap;
	}

	public void setVerticalGap(final double verticalGap) {
		this.verticalGap = verticalGap;
	}

	public double getVerticalGap() {
		return verticalGap;
	}

	@Override
	public void doLayoutCore(final LayoutGraph graph) {
		final boolean break_ = PlacerBase.FLAG;
		// Fails on any graph that canLayoutCore would reject, before the graph is changed.
		if (!TreeHelper.isTree(graph)) {
			throw new GraphException("Graph is not a tree");
		}
		EdgeShifter.prepareGraph(graph);
		this.graph = graph;
		final EdgeList backedges = TreeHelper.findBackEdges(graph);
		tree = new TreeIndex(graph);
		final Node root = tree.root();
		nodeSizes = graph.createNodeMap();
		// All subtree sizes must exist before placement, because placing a node advances its
		// offset by the stored sizes of its children.
		calculateSize(root);
		placeChildren(root);
		graph.disposeNodeMap(nodeSizes);
		// Back edges were found before layout; afterwards each one gets its saved layout back and
		// is reversed.
		while (!backedges.isEmpty()) {
			final Edge e = backedges.pop();
			EdgeShifter.restoreLayout(graph.getLayout(e));
			graph.reverseEdge(e);
			if (break_) {
				break;
			}
		}
	}

	@Override
	public boolean canLayoutCore(final LayoutGraph graph) {
		return TreeHelper.isTree(graph);
	}

	protected boolean isVerticalSubtree(final Node n) {
		// Values are compared by identity, so the provider must return these exact constant
		// objects.
		final DataProvider subtreeStyle = graph.getDataProvider(SUBTREE_ORIENTATION);
		if (subtreeStyle == null) {
			return false;
		}
		return (subtreeStyle.get(n) == VERTICAL_SUBTREE);
	}

	protected boolean isHorizontalSubtree(final Node n) {
		final DataProvider subtreeStyle = graph.getDataProvider(SUBTREE_ORIENTATION);
		// Without a provider, every node is treated as horizontal.
		if (subtreeStyle == null) {
			return true;
		}
		return (subtreeStyle.get(n) != VERTICAL_SUBTREE);
	}

	void placeChildren(final Node n) {
		final boolean break_ = PlacerBase.FLAG;
		if (isVerticalSubtree(n)) {
			placeVertically(n);
			if (!break_) {
				return;
			}
		}
		if (isHorizontalSubtree(n)) {
			placeHorizontally(n);
		}
	}

	void calculateSize(final Node n) {
		if (isVerticalSubtree(n)) {
			calculateVerticalSize(n);
			if (!PlacerBase.FLAG) {
				return;
			}
		}
		if (isHorizontalSubtree(n)) {
			calculateHorizontalSize(n);
		}
	}

	/**
	 * <code>childOffset</code> is the offset where the next child is to be
	 * placed. This method only works if isHorizontalSubtree(n) returns true.
	 * 
	 * @param n the subtree root
	 */
	void calculateHorizontalSize(final Node n) {
		boolean break_ = PlacerBase.FLAG;
		NodeSize nodeSize;
		{
			nodeSize = new NodeSize();
			nodeSize.width = graph.getWidth(n);
			nodeSize.height = graph.getHeight(n);
			nodeSizes.set(n, nodeSize);
		}
		// Example with both gaps 10: a 30x20 node with children of 40x25 and 50x35 gives
		// childOffset 50+60=110, a width of 30+110=140 and a height of 20+10+35=65. The width
		// counts a gap per child, which matches placement starting one gap after the parent.
		if (!tree.isLeaf(n)) {
			double subTreeHeight = 0;
			double childOffset = 0;
			final NodeCursor children = getChildEdges(n);
			while (children.ok()) {
				final Node child = children.node();
				calculateSize(child);
				final NodeSize childSize = (NodeSize) nodeSizes.get(child);
				subTreeHeight = Math.max(subTreeHeight, childSize.height);
				childOffset += (childSize.width + horizontalGap);
				children.next();
				if (break_) {
					break;
				}
			}
			nodeSize.height += (verticalGap + subTreeHeight);
			nodeSize.width += childOffset;
		}
	}

	/**
	 * <code>childOffset</code> is the offset where the next child is to be
	 * placed. This method only works if isVerticalSubtree(n) returns true.
	 * 
	 * @param n the subtree root
	 */
	void calculateVerticalSize(final Node n) {
		boolean break_ = PlacerBase.FLAG;
		NodeSize nodeSize;
		{
			nodeSize = new NodeSize();
			nodeSize.width = graph.getWidth(n);
			nodeSize.height = graph.getHeight(n);
			nodeSizes.set(n, nodeSize);
		}
		// Mirror of the horizontal case: children stack in one column, so the height adds each
		// child plus one gap, and the width adds the widest child plus one gap.
		if (!tree.isLeaf(n)) {
			double subTreeWidth = 0;
			double childOffset = 0;
			final NodeCursor children = getChildEdges(n);
			while (children.ok()) {
				final Node child = children.node();
				calculateSize(child);
				final NodeSize childSize = (NodeSize) nodeSizes.get(child);
				subTreeWidth = Math.max(subTreeWidth, childSize.width);
				childOffset += (childSize.height + verticalGap);
				children.next();
				if (break_) {
					break;
				}
			}
			nodeSize.width += (horizontalGap + subTreeWidth);
			nodeSize.height += childOffset;
		}
	}

	/**
	 * Returns a cursor over the children of the specified node. This
	 * implementation first sorts the children with the comparator of this
	 * class, if one is set.
	 * 
	 * @see #getChildComparator()
	 * @see #setChildComparator(java.util.Comparator)
	 */
	protected NodeCursor getChildEdges(final Node n) {
		if (childComparator != null) {
			// Sorting reorders the node's children in place, so it affects every later walk over
			// them.
			n.sortChildren(childComparator);
		}
		return n.children();
	}

	/**
	 * Returns the comparator that will be used to sort the children.
	 * 
	 * @see #setChildComparator(Comparator)
	 * @see #getChildEdges(Node)
	 */
	public Comparator getChildComparator() {
		return childComparator;
	}

	/**
	 * Specifies the comparator for sorting children. The comparator is used to
	 * order the subtrees of a node. Sorting is done by the
	 * <code>sortChildren(Comparator)</code> method of <code>Node</code>.
	 * Note that setting a new comparator will override any previous ordering of
	 * the nodes.
	 * 
	 * @param cmp A comparator object for sorting the subtrees of a node.
	 * @see #getChildComparator()
	 * @see #getChildEdges(Node)
	 */
	public void setChildComparator(final Comparator cmp) {
		childComparator = cmp;
	}

	void placeVertically(final Node n) {
		boolean break_ = PlacerBase.FLAG;
		final NodeSize nodeSize = (NodeSize) nodeSizes.get(n);
		double childOffset = graph.getY(n) + graph.getHeight(n) + verticalGap;
		final double x_position = graph.getX(n) + graph.getWidth(n) + horizontalGap;
		for (final EdgeCursor e = n.outEdges(); e.ok(); e.next()) {
			final Edge ce = e.current();
			final Node c = ce.target();
			final NodeSize childNodeSize = (NodeSize) nodeSizes.get(c);
			// The child is positioned before recursing, because its own children are placed
			// relative to its coordinates.
			graph.setLocation(c, x_position, childOffset);
			childOffset += (childNodeSize.height + verticalGap);
			placeChildren(c);
			final EdgeLayout cel = graph.getLayout(ce);
			cel.clearPoints();
			// One bend below the parent's center, level with the child's center, gives a
			// down-then-right route.
			cel.addPoint(graph.getCenterX(n), graph.getCenterY(c));
			if (break_) {
				break;
			}
		}
	}

	void placeHorizontally(final Node n) {
		boolean break_ = PlacerBase.FLAG;
		final NodeSize nodeSize = (NodeSize) nodeSizes.get(n);
		final double y_position = graph.getY(n) + graph.getHeight(n) + verticalGap;
		double childOffset = graph.getX(n) + graph.getWidth(n) + horizontalGap;
		for (final EdgeCursor e = n.outEdges(); e.ok(); e.next()) {
			final Edge ce = e.current();
			final Node c = ce.target();
			final NodeSize childNodeSize = (NodeSize) nodeSizes.get(c);
			graph.setLocation(c, childOffset, y_position);
			childOffset += (childNodeSize.width + horizontalGap);
			placeChildren(c);
			final EdgeLayout cel = graph.getLayout(ce);
			cel.clearPoints();
			// One bend level with the parent's center, above the child's center, gives a
			// right-then-down route.
			cel.addPoint(graph.getCenterX(c), graph.getCenterY(n));
			if (break_) {
				break;
			}
		}
	}

	static class NodeSize {
		double width;

		double height;

		double offsetX;

		double offsetY;
	}

}
