package dalrarel.A.G.B.A;

/** Stand-in for a compactor of the spring embedder; see {@link R}. */
public class G extends O {
}
