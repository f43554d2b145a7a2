package dalrarel.A.G.B.A;

import java.util.HashMap;
import java.util.Map;

import dalrarel.A.A.Y;
import dalrarel.A.G.RA;

/** Stand-in for the spring embedder's views of the graph: per node, the inertia it is given. */
public class J {
    final Map inertia = new HashMap();
    private final RA graph;
    private int maxLayerCount;

    J(RA graph) {
        this.graph = graph;
    }

    public RA H() {
        return graph;
    }

    /** The data of the node. */
    public _B C(Y v) {
        return new _B(v);
    }

    public void A(int maxLayerCount) {
        this.maxLayerCount = maxLayerCount;
    }

    /** The data of one node. */
    public class _B {
        private final Y node;

        _B(Y node) {
            this.node = node;
        }

        /** Sets the inertia: 0 moves freely, 1 stays. */
        public void B(double value) {
            inertia.put(node, value);
        }

        public void A(double stress) {
        }
    }
}
