// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

import java.util.ArrayList;

/** The segment layouts of one route, from source to target. */
public class CA {
    private final ArrayList layouts = new ArrayList();

    public ArrayList A() {
        return layouts;
    }

    public L A(int index) {
        return (L) layouts.get(index);
    }

    public int D() {
        return layouts.size();
    }

    public int A(L layout) {
        return layouts.indexOf(layout);
    }

    public void A(int index, L layout) {
        layouts.set(index, layout);
    }
}
