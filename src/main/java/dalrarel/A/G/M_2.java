/*
 * The two keys are distinct strings, so data stored under one is not found under the other.
 */
package dalrarel.A.G;

/** Keys of the port candidates at the source (C) and at the target (G) of each edge. */
public interface M_2 {
    Object C = "dalrarel.A.G.M_2.SOURCE_PORT_CANDIDATE_KEY";
    Object G = "dalrarel.A.G.M_2.TARGET_PORT_CANDIDATE_KEY";
}
