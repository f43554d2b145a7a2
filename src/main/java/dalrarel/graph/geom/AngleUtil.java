/*
 * Turns radians into degrees through Math.toDegrees, with no normalizing.
 */
package dalrarel.graph.geom;

/**
 * Angle conversions.
 */
public final class AngleUtil {
    private AngleUtil() {
    }

    public static double toDegrees(double radians) {
        return Math.toDegrees(radians);
    }
}
