package dalrarel.A.G.B.A;

/** Stand-in for the relaxer's spring model, taken and not used. */
public class u {
    public void A(boolean flag) {
    }

    public void R(double spacing) {
    }
}
