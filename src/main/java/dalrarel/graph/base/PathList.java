package dalrarel.graph.base;

/**
 * The points of an edge path, from the source port through the bends to the target port.
 */
public class PathList extends java.util.ArrayList {
}
