package dalrarel.A.J;

/** A path as the router's edge records take it. */
public class G {
}
