package dalrarel.selection;

/**
 * The end of an edge at its node in a view, which can be selected like nodes and edges.
 */
public class Port {
}
