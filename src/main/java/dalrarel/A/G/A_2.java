/*
 * Holds three flags fixed at construction; any combination is stored as given, so several places
 * or none may be true.
 */
package dalrarel.A.G;

/** Where an incidence order entry sits: at the edge's source (V), at its middle (a) or at its target (c). */
public class A_2 {
    private final boolean source;
    private final boolean middle;
    private final boolean target;

    public A_2(boolean source, boolean middle, boolean target) {
        this.source = source;
        this.middle = middle;
        this.target = target;
    }

    public boolean V() { return source; }

    public boolean a() { return middle; }

    public boolean c() { return target; }
}
