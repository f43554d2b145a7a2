package dalrarel.A.G.D;

/** The group bounds by default: see {@link F}. */
public class I extends F {
}
