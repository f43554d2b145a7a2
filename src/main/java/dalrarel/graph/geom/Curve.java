/*
 * Keeps a constant value over an interval and a list of segments. Each segment is stored as a
 * four-element array of its start, its end, its value at the start and its slope, in the order the
 * segments were added.
 */
package dalrarel.graph.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * A piecewise linear bound over an interval: a constant value, replaced on parts of the interval by
 * segments, each given by its interval, its value at the start and its slope.
 */
public class Curve {
    private final double from;
    private final double to;
    private final double value;
    private final List segments = new ArrayList();

    public Curve(double from, double to, double value) {
        this.from = from;
        this.to = to;
        this.value = value;
    }

    public void addSegment(double from, double to, double start, double slope) {
        segments.add(new double[]{from, to, start, slope});
    }
}
