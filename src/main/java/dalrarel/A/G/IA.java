package dalrarel.A.G;

/**
 * The parallel edge layouter under its short name. Only its key is called for yet: the edges of
 * the parallel edge layouter's scope.
 */
public class IA {
    public static final Object ḣ = "dalrarel.A.G.IA.SCOPE_KEY";
}
