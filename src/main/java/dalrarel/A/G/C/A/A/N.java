/*
 * Tree node of faces: B links a child by setting its parent and appending it, and children returns
 * the live list, so changes to that list change the tree.
 */
package dalrarel.A.G.C.A.A;

import java.util.ArrayList;
import java.util.List;

import dalrarel.A.A.Y;

/** The face of a node, or the root face (without a node), with the faces it holds. */
public class N implements J {
    private final Y node;
    private final boolean group;
    private final boolean split;
    private N parent;
    private final List children = new ArrayList();

    N(Y node, boolean group, boolean split) {
        this.node = node;
        this.group = group;
        this.split = split;
    }

    public Y K() { return node; }

    public boolean A() { return group; }

    public J C() { return parent; }

    /**
     * True for the root, which has no node, and for a face made as a split.
     */
    public boolean D() { return node == null || split; }

    /** Takes the face in as a child of this one. */
    public void B(N child) {
        child.parent = this;
        children.add(child);
    }

    /** The faces this one holds, in the order they came in. */
    public List children() {
        return children;
    }
}
