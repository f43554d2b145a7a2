package dalrarel.graph.base;

/**
 * A list of nodes used as a stack: push and pop work at its front.
 */
public class NodeQueue extends NodeList {
}
