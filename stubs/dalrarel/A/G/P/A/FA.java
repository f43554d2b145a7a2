package dalrarel.A.G.P.A;

/** The router's record of a bend: the route segment it lies in. */
public class FA {
    private W segment;

    public void A(W segment) {
        this.segment = segment;
    }
}
