package dalrarel.graph.base;

/**
 * A list of boxes.
 */
public class BoxList extends ObjectList {
}
