package dalrarel.A.G.C.A;

/** A flag that loops read to break out; nothing sets it. */
public class D {
    public static boolean r;
}
