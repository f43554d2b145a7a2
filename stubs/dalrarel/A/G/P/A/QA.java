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
