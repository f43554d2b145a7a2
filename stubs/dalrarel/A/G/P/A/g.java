package dalrarel.A.G.P.A;

/** A point record of the router's edge records. */
public class g {
}
