package dalrarel.A.G.B.A;

/**
 * Stand-in for the placer of the organic layouter's main placement; the default one, {@link #A},
 * changes nothing before or after the spring embedder runs.
 */
public class L {
    public static final L A = new L();

    public void A(NA placer) {
    }

    public void A(NA placer, dalrarel.A.G.RA graph) {
    }

    public void B(NA placer, dalrarel.A.G.RA graph) {
    }
}
