/*
 * Implementers supply the nine long-named node queries, and each one-letter default forwards to
 * exactly one of them and adds nothing. Both names therefore give the same result, and changing a
 * long-named method changes its short name too.
 */
package dalrarel.A.A;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.NodeCursor;

/**
 * A node under its short name: the members the short-name files call on a
 * {@link dalrarel.graph.base.Node}.
 */
public interface Y {
    int index();

    int inDegree();

    int outDegree();

    NodeCursor successors();

    NodeCursor predecessors();

    EdgeCursor outEdges();

    EdgeCursor inEdges();

    Edge firstOutEdge();

    Graph getGraph();

    default int R() { return index(); }

    default int C() { return inDegree(); }

    default int O() { return outDegree(); }

    default NodeCursor D() { return successors(); }

    default NodeCursor F() { return predecessors(); }

    default EdgeCursor G() { return outEdges(); }

    default EdgeCursor M() { return inEdges(); }

    default Edge Q() { return firstOutEdge(); }

    default Graph H() { return getGraph(); }
}
