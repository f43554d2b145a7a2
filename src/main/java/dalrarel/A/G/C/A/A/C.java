/*
 * Depth-first preorder walk of a face tree from its root, recursing into children in insertion
 * order; a deep tree means a deep Java call stack.
 */
package dalrarel.A.G.C.A.A;

import java.util.Iterator;

/** Walks a face index. */
public final class C {
    private C() {
    }

    /** Visits every face of the index, each before the faces it holds, the root first. */
    public static void A(G visitor, A index) {
        visit(visitor, index.root());
    }

    private static void visit(G visitor, N face) {
        visitor.A(face);
        for (Iterator it = face.children().iterator(); it.hasNext(); ) {
            visit(visitor, (N) it.next());
        }
    }
}
