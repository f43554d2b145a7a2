// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

/** What one route covers of one of its segment layouts. */
public class QA {
    private final U path;

    QA(U path) {
        this.path = path;
    }

    public U M() {
        return path;
    }
}
