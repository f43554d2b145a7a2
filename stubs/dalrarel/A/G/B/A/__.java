package dalrarel.A.G.B.A;

/** Stand-in for the spring embedder's callback, called with the views before the nodes move. */
public interface __ {
    void A(i layouter, J views);
}
