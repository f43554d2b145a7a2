// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

/** A segment of a route, as the router's edge and bend records name it. */
public class W {
}
