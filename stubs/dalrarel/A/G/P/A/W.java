package dalrarel.A.G.P.A;

/** A segment of a route, as the router's edge and bend records name it. */
public class W {
}
