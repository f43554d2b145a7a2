/*
 * Keeps four numbers that setFrom and setSpan can only widen outward and that the shift methods
 * move together. The set and Flipped methods pass straight on to them. flipped builds a new line
 * mirrored at zero and swaps the ends so that base stays at or below high.
 */
package dalrarel.graph.geom;

/**
 * One side of an outline, held as the extent it covers: along its axis from its base to its high
 * end, across the axis from its low to its top value. The top and bottom sides of an outline run
 * along x, the left and right ones along y. Adding a segment to a line widens both extents to hold
 * it, so an outline made of four lines is the box around all it was given.
 */
public class BorderLine {
    private double base;
    private double high;
    private double low;
    private double top;

    /** The segment from (from, value) to (to, value). */
    public BorderLine(double from, double to, double value) {
        this(from, to, value, value);
    }

    /** The segment from (from, valueFrom) to (to, valueTo). */
    public BorderLine(double from, double to, double valueFrom, double valueTo) {
        // The ends are sorted whatever order they come in: BorderLine(5, 2, 3, 1) gives base 2,
        // high 5, low 1, top 3.
        base = Math.min(from, to);
        high = Math.max(from, to);
        low = Math.min(valueFrom, valueTo);
        top = Math.max(valueFrom, valueTo);
    }

    public double getBase() {
        return base;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public double getTop() {
        return top;
    }

    /** Moves the line along its axis. */
    public void shiftX(double d) {
        base += d;
        high += d;
    }

    /** Moves the line across its axis. */
    public void shiftY(double d) {
        low += d;
        top += d;
    }

    public void setX(double d) {
        shiftX(d);
    }

    public void setY(double d) {
        shiftY(d);
    }

    /** Widens the line to hold the other one. */
    public void setFrom(BorderLine l) {
        base = Math.min(base, l.base);
        high = Math.max(high, l.high);
        low = Math.min(low, l.low);
        top = Math.max(top, l.top);
    }

    public void setFromFlipped(BorderLine l) {
        setFrom(l);
    }

    /** Widens the line to hold the segment from (from, value) to (to, value). */
    public void setSpan(double from, double to, double value) {
        // A temporary line is built only to widen this one; the order of from and to does not
        // matter.
        setFrom(new BorderLine(from, to, value));
    }

    public void setSpanFlipped(double from, double to, double value) {
        setSpan(from, to, value);
    }

    /** A copy mirrored at the origin along the axis, across it, or both. */
    public BorderLine flipped(boolean alongAxis, boolean acrossAxis) {
        // Negating swaps which end is lower, so along the axis 2..5 becomes -5..-2, and across it
        // -top and -low become the new low and top.
        return new BorderLine(alongAxis ? -high : base, alongAxis ? -base : high, acrossAxis ? -top : low,
                acrossAxis ? -low : top);
    }

    public String toString() {
        return "BorderLine[" + base + ".." + high + " at " + low + ".." + top + "]";
    }
}
