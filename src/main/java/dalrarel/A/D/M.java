/*
 * A Random; the same seed yields the same number sequence on each run.
 */
package dalrarel.A.D;

import java.util.Random;

/** A random number generator. */
public class M extends Random {
    public M() {
    }

    public M(long seed) {
        super(seed);
    }
}
