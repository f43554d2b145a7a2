/*
 * Holds parameter types shared by label models; RatioParameter stores its ratio exactly as given,
 * with no clamping to the range 0 to 1.
 */
package dalrarel.layout.mapping;

/**
 * Model parameters that label models share.
 */
public final class ModelParameters {
    private ModelParameters() {
    }

    /** A place given by a ratio of the length of an edge's path, from 0 at the source to 1 at the target. */
    public static class RatioParameter {
        private final double ratio;

        public RatioParameter(double ratio) {
            this.ratio = ratio;
        }

        public double getRatio() {
            return ratio;
        }
    }
}
