package dalrarel.A.G.B.A;

/** Stand-in for the spring embedder's compactor: it holds the compactness it is given. */
public class R {
    private double compactness;
    private double gravity;

    public void D(double compactness) {
        this.compactness = compactness;
    }

    public double D() {
        return compactness;
    }

    public void E(double gravity) {
        this.gravity = gravity;
    }

    public double N() {
        return gravity;
    }
}
