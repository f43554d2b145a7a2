// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

/** Keys of the node lists on a cell: the sources of the routes that leave on it (H), the targets of those that end on it (I). */
public final class G {
    private G() {
    }

    public static final Object H = "dalrarel.A.G.P.A.G.SOURCES";
    public static final Object I = "dalrarel.A.G.P.A.G.TARGETS";
}
