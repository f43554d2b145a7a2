// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

/** The router's record of a bend: the route segment it lies in. */
public class FA {
    private W segment;

    public void A(W segment) {
        this.segment = segment;
    }
}
