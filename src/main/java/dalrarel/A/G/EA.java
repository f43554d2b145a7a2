package dalrarel.A.G;

/** An edge's layout as the router's edge records take it. */
public class EA {
}
