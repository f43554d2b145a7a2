package dalrarel.A.G.B.A;

/** Stand-in for the spring embedder's relaxer in tree mode, taken and not used. */
public class o {
    public static final Object y = "dalrarel.A.G.B.A.o.y";

    public o(u model, Object mode, double min, double max) {
    }

    public void A(Object mode) {
    }

    public void N(double gravity) {
    }
}
