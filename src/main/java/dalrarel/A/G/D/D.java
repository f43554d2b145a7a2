/*
 * Bounds provider whose library-facing default computeBounds passes the call to the short-name A,
 * giving the nodes as an X, so implementers write only A.
 */
package dalrarel.A.G.D;

import java.awt.geom.Rectangle2D;

import dalrarel.A.A.X;
import dalrarel.A.A.Y;
import dalrarel.A.G.RA;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.layout.grouping.NodeBoundsProvider;
import dalrarel.layout.mapping.LayoutGraph;

/** The group bounds provider under its short name; see {@link NodeBoundsProvider}. */
public interface D extends NodeBoundsProvider {
    Rectangle2D A(RA graph, Y group, X nodes);

    default Rectangle2D computeBounds(LayoutGraph graph, Node group, NodeList nodes) { return A(graph, group, new X(nodes)); }
}
