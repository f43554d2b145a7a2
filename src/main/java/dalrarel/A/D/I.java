/*
 * Builds a constant data provider and a registrar that swaps providers into a graph, recording
 * each displaced one so a later call can put them back.
 */
package dalrarel.A.D;

import java.util.ArrayList;
import java.util.List;

import dalrarel.A.A.K;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;

/** Data provider tools. */
public final class I {
    private I() {
    }

    /** A provider that gives the value for every data holder. */
    public static K A(final Object value) {
        return new D() {
            public Object get(Object dataHolder) {
                return value;
            }
        };
    }

    /**
     * Registers providers on a graph over the ones there and puts the earlier ones back, or
     * removes the added ones, on {@link #A()}.
     */
    public static class _E {
        private final Graph graph;
        private final List keys = new ArrayList();
        private final List saved = new ArrayList();

        public _E(Graph graph) {
            this.graph = graph;
        }

        public void A(Object key, K provider) {
            keys.add(key);
            // The displaced provider is read before the new one goes in; a null is kept and later
            // means remove.
            saved.add(graph.getDataProvider(key));
            graph.addDataProvider(key, (DataProvider) provider);
        }

        /** Restores the providers in the reverse order of registration. */
        public void A() {
            // Going backwards makes a key registered twice end on its first displaced provider:
            // with P0 there, registering P1 then P2 restores P1 and then P0.
            for (int i = keys.size() - 1; i >= 0; i--) {
                if (saved.get(i) == null) {
                    graph.removeDataProvider(keys.get(i));
                } else {
                    graph.addDataProvider(keys.get(i), (DataProvider) saved.get(i));
                }
            }
            // Clearing makes a second restore call do nothing.
            keys.clear();
            saved.clear();
        }
    }
}
