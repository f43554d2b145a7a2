package dalrarel.layout.grouping;

import java.awt.geom.Rectangle2D;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.graph.geom.Dimension2D;

/**
 * Specifies the bounds of group nodes.
 * This calculator extends the inherited <code>NodeBoundsCalculator</code>
 * so that groups are enlarged to their minimum sizes. The additional space is
 * distributed between the sides according to the x and y alignment.
 *
 * @see NodeBoundsCalculator
 */
public class GroupAlignmentBoundsCalculator extends NodeBoundsCalculator {
	/**
	 * Key of the data provider that yields the minimum sizes of the group nodes.
	 */
	private Object dataKey;
	/**
	 * Fallback minimum size. It stays 0 until setMinimumSize is called and applies when no size is
	 * stored for a node.
	 */
	private double minWidth;
	private double minHeight;
	private double xAlignment = 0.5;
	private double yAlignment = 0.5;

	/**
	 * Creates a new GroupAlignmentBoundsCalculator instance using {@link LayoutDataKeys#MINIMUM_SIZE_KEY}
	 * as data provider key to retrieve size information.
	 */
	public GroupAlignmentBoundsCalculator() {
		this(LayoutDataKeys.MINIMUM_SIZE_KEY);
	}

	/**
	 * Creates a new GroupAlignmentBoundsCalculator instance using the specified data
	 * provider key to retrieve size information.
	 * @param dataKey
	 */
	public GroupAlignmentBoundsCalculator(final Object dataKey) {
		this.dataKey = dataKey;
	}

	/**
	 * Enlarges the bounds computed by the super class to the minimum size of the
	 * group; the additional space is distributed according to the alignments.
	 */
	@Override
	public Rectangle2D computeBounds(final LayoutGraph graph, final Node n, final NodeList masters) {
		double mw = this.minWidth;
		double mh = this.minHeight;
		// A size stored for the node overrides the fallback. A null key, a missing provider or a
		// missing entry keeps the fallback.
		if (this.dataKey != null) {
			final DataProvider dp = graph.getDataProvider(this.dataKey);
			if (dp != null) {
				final Dimension2D sizes = (Dimension2D) dp.get(n);
				if (sizes != null) {
					mw = sizes.width;
					mh = sizes.height;
				}
			}
		}

		final Rectangle2D bounds = super.computeBounds(graph, n, masters);
		double x = bounds.getX();
		double y = bounds.getY();
		double w = bounds.getWidth();
		double h = bounds.getHeight();
		// Bounds are only enlarged, never shrunk. Example: w = 60, mw = 100, xAlignment = 0.25. Of
		// the extra 40, 10 go to the left, so x moves by -10, and 30 go to the right.
		if (w < mw) {
			x -= this.xAlignment * (mw - w);
			w = mw;
		}
		if (h < mh) {
			y -= this.yAlignment * (mh - h);
			h = mh;
		}
		bounds.setFrame(x, y, w, h);
		return bounds;
	}

	/**
	 * Gets the xAlignment value. It is the portion of the additional width of an
	 * undersized group that is added to the left of its content; the rest is
	 * added to the right. The default is <b>0.5</b>.
	 *
	 * @see #setXAlignment(double)
	 * @see #getYAlignment()
	 */
	public double getXAlignment() {
		return this.xAlignment;
	}

	/**
	 * Sets the xAlignment value. It is the portion of the additional width of an
	 * undersized group that is added to the left of its content; the rest is
	 * added to the right. The default is <b>0.5</b>.
	 *
	 * @param alignment
	 *            the new xAlignment, between 0 and 1.
	 * @see #getXAlignment()
	 * @see #setYAlignment(double)
	 */
	public void setXAlignment(final double alignment) {
		// NaN fails both comparisons and is therefore rejected.
		if (alignment >= 0.0 && alignment <= 1.0) {
			this.xAlignment = alignment;
			if (!GroupHierarchy.flag) {
				return;
			}
		}
		throw new IllegalArgumentException(
				"xAlignment must be between 0 and 1. Given alignment is: "
				+ alignment);
	}

	/**
	 * Gets the yAlignment value. It is the portion of the additional height of an
	 * undersized group that is added above its content; the rest is added
	 * below. The default is <b>0.5</b>.
	 *
	 * @see #setYAlignment(double)
	 * @see #getXAlignment()
	 */
	public double getYAlignment() {
		return this.yAlignment;
	}

	/**
	 * Sets the yAlignment value. It is the portion of the additional height of an
	 * undersized group that is added above its content; the rest is added
	 * below. The default is <b>0.5</b>.
	 *
	 * @param alignment
	 *            the new yAlignment, between 0 and 1.
	 * @see #getYAlignment()
	 * @see #setXAlignment(double)
	 */
	public void setYAlignment(final double alignment) {
		if (alignment >= 0.0 && alignment <= 1.0) {
			this.yAlignment = alignment;
			if (!GroupHierarchy.flag) {
				return;
			}
		}
		throw new IllegalArgumentException(
				"yAlignment must be between 0 and 1. Given alignment is: "
				+ alignment);
	}

	/**
	 * Returns the data provider key that is used to retrieve size information
	 * of the group nodes.
	 * @return the dataKey used for current size information of the group nodes.
	 */
	public Object getDataKey() {
		return this.dataKey;
	}

	/**
	 * Specifies the data provider key that should be used
	 * to retrieve size information of the group nodes.
	 * @param dataKey the key to query for size information.
	 */
	public void setDataKey(final Object dataKey) {
		this.dataKey = dataKey;
	}

	/**
	 * Sets the minimum size used for groups that have no size in the
	 * data provider.
	 *
	 * @param value
	 *            the new minimum size
	 */
	public void setMinimumSize(final Dimension2D value) {
		// value must not be null.
		this.minWidth = value.width;
		this.minHeight = value.height;
	}

	/**
	 * Gets the minimum size used for groups that have no size in the
	 * data provider.
	 *
	 * @return the minimum size
	 */
	public Dimension2D getMinimumSize() {
		return new Dimension2D(this.minWidth, this.minHeight);
	}
}
