package dalrarel.A.G.P.A;

/** A flag that loops read to break out; nothing sets it. */
public class IA {
    public static int ະ;
}
