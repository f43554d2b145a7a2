package dalrarel.A.G.P;

import ralrazo.OrthogonalEdgeRouter;

/** The orthogonal edge router under its short name; see {@link OrthogonalEdgeRouter}. */
public class D extends OrthogonalEdgeRouter {
    /** Routes only the edges the provider under the key marks. */
    public void e(Object key) {
        setRoutingKey(key);
        setEdgeSelection((byte) 2);
    }
}
