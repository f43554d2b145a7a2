package dalrarel.A.G.B.A;

/** Stand-in for the spring embedder as its callback sees it. */
public interface i {
}
