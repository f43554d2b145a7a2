package dalrarel.A.G.A;

/** A column of a partition grid, with the x coordinate where it starts. */
public class C {
    private double origin;

    public double C() {
        return origin;
    }

    public void G(double origin) {
        this.origin = origin;
    }
}
