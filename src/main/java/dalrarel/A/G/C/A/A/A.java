/*
 * Keeps a root face and a map from node to face; F fills the map and links the faces, and lookups
 * return null for nodes without a face.
 */
package dalrarel.A.G.C.A.A;

import java.util.HashMap;
import java.util.Map;

import dalrarel.A.A.Y;

/** The faces of a graph's nodes, by node, under one root face; built by {@link F#A}. */
public class A {
    private final N root = new N(null, true, false);
    private final Map faces = new HashMap();

    public N root() {
        return root;
    }

    /** The face of the node, or null. */
    public N A(Y v) {
        return (N) faces.get(v);
    }

    /**
     * A new face for a node split off an edge; the caller puts it into the parent face. The face
     * has no box of its own.
     */
    public N A(N parent, Y v) {
        final N face = new N(v, false, true);
        // A face put for a node that already has one replaces it in the map, so A(v) then returns
        // the newest.
        faces.put(v, face);
        return face;
    }

    /** A face for a node of the graph. */
    N add(Y v, boolean group) {
        final N face = new N(v, group, false);
        faces.put(v, face);
        return face;
    }
}
