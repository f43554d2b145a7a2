/*
 * Groups nodes by the cycles they lie on. It numbers the blocks, lists their edges, and writes
 * each block's index into the groups map for its nodes.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.NodeMap;

/**
 * Groups nodes by how they are related.
 */
public final class NodeRelations {
    private NodeRelations() {
    }

    /**
     * Gives the nodes that lie on a common cycle one group id: the number of their biconnected
     * component, the first one for a node on several. Nodes on no cycle get no id.
     */
    public static void assignGroups(Graph graph, NodeMap groups) {
        final EdgeMap block = graph.createEdgeMap();
        final NodeMap cutNodes = graph.createNodeMap();
        final EdgeList[] blocks = Components.toEdgeListArray(graph, block,
                Components.biconnectedComponents(graph, block, cutNodes));
        for (int i = 0; i < blocks.length; i++) {
            // A block with one edge is a bridge or a self-loop, on no cycle, so its nodes get no
            // id from it; two parallel edges make a block of two and count.
            for (EdgeCursor ec = blocks[i].edges(); blocks[i].size() > 1 && ec.ok(); ec.next()) {
                // A node that already has a value keeps it, so the lowest-numbered block wins for
                // a cut node, as does any value the caller put in beforehand.
                if (groups.get(ec.edge().source()) == null) {
                    groups.setInt(ec.edge().source(), i);
                }
                if (groups.get(ec.edge().target()) == null) {
                    groups.setInt(ec.edge().target(), i);
                }
            }
        }
        graph.disposeEdgeMap(block);
        graph.disposeNodeMap(cutNodes);
    }
}
