package dalrarel.A.G.A;

/** A row of a partition grid, with the y coordinate where it starts. */
public class B {
    private double origin;

    public double G() {
        return origin;
    }

    public void F(double origin) {
        this.origin = origin;
    }
}
