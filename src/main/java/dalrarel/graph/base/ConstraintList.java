package dalrarel.graph.base;

/**
 * A list of the ordering constraints kept for one object.
 */
public class ConstraintList extends ObjectList {
}
