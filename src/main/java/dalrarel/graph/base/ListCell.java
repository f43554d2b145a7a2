/*
 * Holds one element together with the pred and succ links of its list. It answers to both
 * ListEntry and ListNode by mapping next, prev and the value methods onto its own fields.
 */
package dalrarel.graph.base;

/**
 * A cell of an {@link ObjectList}: one element and the links to its neighbours.
 */
public class ListCell implements ListEntry, ListNode {
    Object info;
    ListCell pred;
    ListCell succ;
    ObjectList list;

    /**
     * Starts unlinked: pred, succ and list stay null until code elsewhere in the package sets
     * them.
     */
    ListCell(Object info) {
        this.info = info;
    }

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }

    /** The next cell, or null at the end. */
    public ListCell succ() {
        return succ;
    }

    /** The previous cell, or null at the start. */
    public ListCell pred() {
        return pred;
    }

    public Object element() {
        return getInfo();
    }

    public Object getValue() {
        return getInfo();
    }

    /**
     * Returns ListCell, narrowing ListNode's return type, so walks over cells need no cast.
     */
    public ListCell next() {
        return succ();
    }

    public ListCell nextCell() {
        return succ();
    }

    public ListCell prev() {
        return pred();
    }

    public Object value() {
        return getInfo();
    }

    public void setValue(Object value) {
        setInfo(value);
    }
}
