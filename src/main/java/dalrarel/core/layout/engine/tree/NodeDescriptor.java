/*
 * Renames the inherited offsets, width hint, base and extent to the partition names and adds a
 * position, a fixed flag, a weight and cell ranges, all settable. The two insets are the inherited
 * offsets A and B, and the min length is the inherited width hint, read back through super.
 */
package dalrarel.core.layout.engine.tree;

/**
 * The band of one partition column as the layered core reads it: {@link
 * dalrarel.A.G.H.tree.NodeDescriptor} under the partition stage's names, with the column's place
 * among the descriptors, whether it is fixed, its weight and, for each row, the range of
 * descriptors the cell there covers.
 */
public class NodeDescriptor extends dalrarel.A.G.H.tree.NodeDescriptor {
    private int index;
    private boolean fixed;
    private double weight;
    private Range[] ranges;

    public NodeDescriptor(Comparable key) {
        super(key);
    }

    /**
     * Gives the index set by setIndex, 0 until then.
     */
    public int position() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setRanges(Range[] ranges) {
        this.ranges = ranges;
    }

    public double leadingInset() { return getOffsetA(); }

    public void setLeadingInset(double inset) { setOffsetA(inset); }

    public double trailingInset() { return getOffsetB(); }

    public void setTrailingInset(double inset) { setOffsetB(inset); }

    /** The smallest width of the whole band, insets included. */
    public double minLength() { return super.getWidthHint(); }

    /** The smallest width between the insets: the min length less them. */
    public double getWidthHint() { return minLength() - getOffsetA() - getOffsetB(); }

    /**
     * Passes the length to the inherited setWidthHint, which is not overridden here; if minLength
     * then reads 100 and the insets are 10 and 5, the overridden getWidthHint gives 85.
     */
    public void setMinLength(double length) { setWidthHint(length); }

    public double lowBound() { return getBase(); }

    public double extent() { return getExtent(); }

    /** The first and last place of the descriptors a cell covers. */
    public static class Range {
        private final int first;
        private final int last;

        /**
         * Keeps both places as given, with no check that first is at most last.
         */
        public Range(int first, int last) {
            this.first = first;
            this.last = last;
        }
    }
}
