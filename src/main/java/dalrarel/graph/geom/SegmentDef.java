/*
 * Lets callers read a segment's end points in start-to-end order without knowing the segment's
 * class.
 */
package dalrarel.graph.geom;

/**
 * A straight segment given by its two end points.
 */
public interface SegmentDef {
    PointD getStart();

    PointD getEnd();
}
