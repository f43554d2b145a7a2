package layout.seriesparallel;

import dalrarel.graph.geom.Curve;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.geom.RotatedRectangle;

/**
 * Creates the four bounding curves of a <code>RotatedRectangle</code>.
 * <p>
 * If the rectangle is axis aligned, each curve consists of a single segment
 * taken from its bounds. Otherwise each curve is built from the two segments
 * that connect three of the rectangle's extreme corners.
 * </p>
 */
class CurveBounds {
  /**
   * Tolerance for comparing coordinates and for the sine and cosine of the rotation.
   */
  private static final double EPSILON = 1E-3;


  /** Made private to suppress instantiation. */
  private CurveBounds() { }
  

  /** Builds the curve along the x axis at the lower y values,
   * running from the corner with minimal x over the corner with
   * minimal y to the corner with maximal x.
   */
  static Curve buildTopCurve(final RotatedRectangle r) {
    if (isAxisAligned(r)) {
      // the rectangle equals its bounds,
      // so a single segment of the bounds suffices:

      RectD b = r.getBounds();
      return new Curve(b.getX(), b.getX() + b.getWidth(), b.getY());
    }


    Extremes e = new Extremes(r);
    PointD lm = e.getMinX();
    PointD rm = e.getMaxX();
    PointD lb = e.getMinY();

    // When the rectangle is not axis aligned, lb is a different corner from lm and rm and lies
    // between them in x. The two segments therefore cover lm.x to rm.x without a gap.
    Curve d = new Curve(lm.x, rm.x, Math.max(lm.y, rm.y));

    // segment from lm to lb:
    d.addSegment(lm.x, lb.x, lm.y, slope(lm, lb));

    // segment from lb to rm:
    d.addSegment(lb.x, rm.x, lb.y, slope(lb, rm));

    return d;
  }


  /** Builds the curve along the y axis at the lower x values,
   * running from the corner with minimal y over the corner with
   * minimal x to the corner with maximal y.
   */
  static Curve buildRightCurve(final RotatedRectangle r) {
    if (isAxisAligned(r)) {
      // the rectangle equals its bounds,
      // so a single segment of the bounds suffices:

      RectD b = r.getBounds();
      return new Curve(b.getY(), b.getY() + b.getHeight(), b.getX());
    }


    Extremes e = new Extremes(r);
    PointD lm = e.getMinX();
    PointD rm = e.getMaxY();
    PointD ut = e.getMinY();

    // The segments run along y, so each slope is inverted to give the change in x per unit of y.
    Curve d = new Curve(ut.y, rm.y, Math.max(ut.x, rm.x));

    // segment from ut to lm, slope taken along the y axis:
    d.addSegment(ut.y, lm.y, ut.x, reciprocal(slope(ut, lm)));

    // segment from lm to rm, slope taken along the y axis:
    d.addSegment(lm.y, rm.y, lm.x, reciprocal(slope(lm, rm)));

    return d;
  }


  /** Builds the curve along the y axis at the higher x values,
   * running from the corner with minimal y over the corner with
   * maximal x to the corner with maximal y.
   */
  static Curve buildBottomCurve(final RotatedRectangle r) {
    if (isAxisAligned(r)) {
      // the rectangle equals its bounds,
      // so a single segment of the bounds suffices:

      RectD b = r.getBounds();
      return new Curve(b.getY(), b.getY() + b.getHeight(), b.getX() + b.getWidth());
    }


    Extremes e = new Extremes(r);
    PointD lm = e.getMaxX();
    PointD rm = e.getMaxY();
    PointD ut = e.getMinY();

    Curve d = new Curve(ut.y, rm.y, Math.min(ut.x, rm.x));

    // segment from ut to lm, slope taken along the y axis:
    d.addSegment(ut.y, lm.y, ut.x, reciprocal(slope(ut, lm)));

    // segment from lm to rm, slope taken along the y axis:
    d.addSegment(lm.y, rm.y, lm.x, reciprocal(slope(lm, rm)));

    return d;
    
  }

  /**
   * Inverts a slope while keeping the convention of slope(), where Double.MAX_VALUE marks a
   * vertical segment. 0 and MAX_VALUE swap exactly, so a horizontal segment read along y counts as
   * vertical, and the reverse.
   */
  private static double reciprocal(double x) {
    if (x == 0.0d) {
      return Double.MAX_VALUE;
    } else if (x == Double.MAX_VALUE) {
      return 0.0d;
    }

    return 1.0d / x;
  }


  /** Builds the curve along the x axis at the higher y values,
   * running from the corner with minimal x over the corner with
   * maximal y to the corner with maximal x.
   */
  static Curve buildLeftCurve(final RotatedRectangle r) {
    if (isAxisAligned(r)) {
      // the rectangle equals its bounds,
      // so a single segment of the bounds suffices:

      RectD b = r.getBounds();
      return new Curve(b.getX(), b.getX() + b.getWidth(), b.getY() + b.getHeight());
    }


    Extremes e = new Extremes(r);
    PointD lm = e.getMinX();
    PointD rm = e.getMaxX();
    PointD ut = e.getMaxY();

    // segment from lm to ut:
    Curve d = new Curve(lm.x, rm.x, Math.min(lm.y, rm.y));
    d.addSegment(lm.x, ut.x, lm.y, slope(lm, ut));

    // segment from ut to rm:
    d.addSegment(ut.x, rm.x, ut.y, slope(ut, rm));

    return d;
  }


  private static double slope(PointD b, PointD e) {
    // The y test runs first, so two points within EPSILON in both coordinates give slope 0.
    if (nearlyEqual(b.y, e.y)) {
      return 0.0d;
    } else if (nearlyEqual(b.x, e.x)) {
      // A near-vertical segment has no finite slope. Double.MAX_VALUE stands for it, and
      // reciprocal turns it back into 0.
      return Double.MAX_VALUE;
    }


    return (e.y - b.y) / (e.x - b.x);
  }


  private static boolean nearlyEqual(double x, double y) {
    return (Math.abs(x - y) < EPSILON);
  }


  private static boolean isAxisAligned(final RotatedRectangle r) {
    double ca = r.cos();
    double sa = r.sin();


    // True only for rotations within EPSILON of a multiple of 90 degrees, where the rectangle
    // coincides with its bounds.
    return ((nearlyEqual(ca, 0.0d) &&
             (nearlyEqual(sa, 1.0d) || nearlyEqual(sa, -1d)
    )) || (nearlyEqual(sa, 0) &&
      (nearlyEqual(ca, 1.0) || nearlyEqual(ca, -1.0)
    )));
  }


  /** The corners of a rectangle with extreme x and y coordinates. */
  private static class Extremes {
    private PointD minY;
    private PointD maxY;
    private PointD minX;
    private PointD maxX;

    Extremes(final RotatedRectangle r) {
      // Every extreme starts at the first corner, and the strict comparisons keep the earlier
      // corner on a tie. The else branches suffice because no point can both exceed maxY and fall
      // below minY.
      final PointD lb[] = RotatedRectangle.corners(r);

      minY = lb[0];
      maxY = lb[0];
      minX = lb[0];
      maxX = lb[0];
      for (int i = 1; i < lb.length; ++i) {
        final PointD p = lb[i];
        if (p.y > maxY.y) {
          maxY = p;
        } else if (p.y < minY.y) {
          minY = p;
        }

        if (p.x < minX.x) {
          minX = p;
        } else if (p.x > maxX.x) {
          maxX = p;
        }
      }
    }

    public PointD getMinY() {
      return minY;
    }

    public PointD getMaxY() {
      return maxY;
    }

    public PointD getMinX() {
      return minX;
    }

    public PointD getMaxX() {
      return maxX;
    }
  }
}
