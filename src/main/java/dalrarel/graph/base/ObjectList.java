/*
 * Keeps elements in a doubly linked chain of ListCell objects, with first, last and size kept in
 * step by every insert and remove. All insertion goes through insertAfter or insertBefore, which
 * build cells through createCell and mark them with this list; removeCell checks that mark and
 * refuses a cell of another list. The java.util List view comes from AbstractSequentialList over
 * CellIterator, which fails through modCount when the list is changed outside it. CellCursor reads
 * the links live and makes no such check.
 */
package dalrarel.graph.base;

import java.util.AbstractSequentialList;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list whose cells can be held and used directly. Two lists are equal only when
 * they are the same list.
 */
public class ObjectList extends AbstractSequentialList {
    private ListCell first;
    private ListCell last;
    /**
     * Counted, not walked: each insert and remove adjusts it, and splice adds the other list's
     * count.
     */
    private int size;

    public ObjectList() {
    }

    /**
     * AbstractCollection.addAll calls add for each element, so this builds the list by repeated
     * addLast.
     */
    public ObjectList(Collection c) {
        addAll(c);
    }

    public ObjectList(Iterator it) {
        while (it.hasNext()) {
            add(it.next());
        }
    }

    public ObjectList(Object[] items) {
        for (Object o : items) {
            add(o);
        }
    }

    public ObjectList(Cursor c) {
        // The cursor is moved back to its first element before reading and ends past its last, so
        // its old position is lost.
        for (c.toFirst(); c.ok(); c.next()) {
            add(c.current());
        }
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public ListCell firstCell() {
        return first;
    }

    public ListCell lastCell() {
        return last;
    }

    public ListCell startCell() {
        return firstCell();
    }

    public Object first() {
        // An empty list throws here instead of returning null, so null elements can be told apart
        // from emptiness.
        if (first == null) {
            throw new NoSuchElementException();
        }
        return first.info;
    }

    public Object last() {
        if (last == null) {
            throw new NoSuchElementException();
        }
        return last.info;
    }

    public Object peek() {
        return first();
    }

    public boolean add(Object o) {
        addLast(o);
        return true;
    }

    public ListCell addFirst(Object o) {
        // On an empty list first is null, so insertBefore falls through to insertAfter(o, last)
        // with last null too, which makes the cell the only one.
        return insertBefore(o, first);
    }

    public ListCell addLast(Object o) {
        return insertAfter(o, last);
    }

    public ListCell append(Object o) {
        return addLast(o);
    }

    public ListCell push(Object o) {
        return addFirst(o);
    }

    /** Removes and returns the first element. */
    public Object pop() {
        // checked turns an empty list into NoSuchElementException before removeCell would read a
        // null cell.
        return removeCell(checked(first));
    }

    public Object removeFirst() {
        return pop();
    }

    public Object popLast() {
        return removeCell(checked(last));
    }

    public Object removeLast() {
        return popLast();
    }

    /** Inserts the element before the cell, or at the end when the cell is null. */
    public ListCell insertBefore(Object o, ListCell ref) {
        if (ref == null) {
            return insertAfter(o, last);
        }
        final ListCell cell = createCell(o);
        // This owner mark is what removeCell tests; a cell without it could not be removed from
        // this list.
        cell.list = this;
        cell.succ = ref;
        cell.pred = ref.pred;
        // A ref with no predecessor was the first cell, so the new cell takes its place as first.
        if (ref.pred == null) {
            first = cell;
        } else {
            ref.pred.succ = cell;
        }
        ref.pred = cell;
        size++;
        // Bumping modCount makes any CellIterator made before this insert fail on its next step.
        modCount++;
        return cell;
    }

    /** Inserts the element after the cell, or at the start when the cell is null. */
    public ListCell insertAfter(Object o, ListCell ref) {
        final ListCell cell = createCell(o);
        cell.list = this;
        // A null ref means the front: the new cell precedes the old first, or becomes first and
        // last when the list is empty.
        if (ref == null) {
            cell.succ = first;
            if (first == null) {
                last = cell;
            } else {
                first.pred = cell;
            }
            first = cell;
        } else {
            cell.pred = ref;
            cell.succ = ref.succ;
            if (ref.succ == null) {
                last = cell;
            } else {
                ref.succ.pred = cell;
            }
            ref.succ = cell;
        }
        size++;
        modCount++;
        return cell;
    }

    /** Unlinks the cell and returns its element; the cell keeps its links. */
    public Object removeCell(ListCell cell) {
        if (cell.list != this) {
            throw new IllegalArgumentException("Cell is not in this list");
        }
        if (cell.pred == null) {
            first = cell.succ;
        } else {
            cell.pred.succ = cell.succ;
        }
        if (cell.succ == null) {
            last = cell.pred;
        } else {
            cell.succ.pred = cell.pred;
        }
        // Clearing the owner makes a second removal of the same cell fail, while its pred and succ
        // still point into the list.
        cell.list = null;
        size--;
        modCount++;
        return cell.info;
    }

    /** The first cell holding the element, or null. */
    public ListCell findCell(Object o) {
        for (ListCell c = first; c != null; c = c.succ) {
            // A null search value matches only null elements; otherwise the equals method of the
            // searched value decides.
            if (o == null ? c.info == null : o.equals(c.info)) {
                return c;
            }
        }
        return null;
    }

    public ListCell getCell(int i) {
        ListCell c = first;
        // Walks i links from the front, stopping early at the end; with 3 elements, i = 3 or i = 5
        // both give null.
        for (int k = 0; k < i && c != null; k++) {
            c = c.succ;
        }
        return c;
    }

    public Object elementAt(int i) {
        // An index past the end gives a null cell, which checked turns into
        // NoSuchElementException.
        return checked(getCell(i)).info;
    }

    public ListCell succCell(ListCell c) {
        return c.succ;
    }

    public ListCell predCell(ListCell c) {
        return c.pred;
    }

    /** The cell after the given one, wrapping around to the first. */
    public ListCell cyclicSucc(ListCell c) {
        // In the list a, b, c, cyclicSucc of c is a, and cyclicPred of a is c.
        return c.succ != null ? c.succ : first;
    }

    /** The cell before the given one, wrapping around to the last. */
    public ListCell cyclicPred(ListCell c) {
        return c.pred != null ? c.pred : last;
    }

    /** Moves all elements of the other list to the end of this one; the other list is empty then. */
    public void splice(ObjectList other) {
        // Splicing a list into itself would link its last cell to its own first, so it is skipped;
        // an empty other list changes nothing.
        if (other == this || other.first == null) {
            return;
        }
        // The moved cells are marked with this list so that removeCell accepts them here
        // afterwards.
        for (ListCell c = other.first; c != null; c = c.succ) {
            c.list = this;
        }
        if (last == null) {
            first = other.first;
        } else {
            last.succ = other.first;
            other.first.pred = last;
        }
        last = other.last;
        size += other.size;
        other.first = other.last = null;
        other.size = 0;
        modCount++;
        // Both counts change, so iterators over either list fail on their next step.
        other.modCount++;
    }

    /** Reverses the order of the elements. */
    public void reverse() {
        ListCell c = first;
        while (c != null) {
            final ListCell next = c.succ;
            // Each cell swaps its links; for a, b, c, a ends with succ null and c with succ b, and
            // first and last are swapped after the loop.
            c.succ = c.pred;
            c.pred = next;
            c = next;
        }
        final ListCell f = first;
        first = last;
        last = f;
        modCount++;
    }

    /** Sorts the elements stably by the comparator, or by their natural order when it is null. */
    public void sort(Comparator c) {
        // The cells stay where they are and only their elements are rewritten in sorted order, so
        // a cell held by a caller may hold another element afterwards.
        final Object[] items = toArray();
        java.util.Arrays.sort(items, c);
        int i = 0;
        for (ListCell cell = first; cell != null; cell = cell.succ) {
            cell.info = items[i++];
        }
        modCount++;
    }

    /** Sorts the elements by their natural order. */
    public void sort() {
        sort(null);
    }

    /** Adds the elements of the cursor, from its first to its last. */
    public boolean addAll(Cursor c) {
        for (c.toFirst(); c.ok(); c.next()) {
            add(c.current());
        }
        // The result follows the cursor's size, not a count of what was added.
        return c.size() > 0;
    }

    public void clear() {
        for (ListCell c = first; c != null; c = c.succ) {
            // Cells are unmarked so a cell held from before cannot be removed from this list;
            // their own links are left as they were.
            c.list = null;
        }
        first = last = null;
        size = 0;
        modCount++;
    }

    /** A cursor over the elements of this list. */
    public ObjectCursor cursor() {
        return new CellCursor(this);
    }

    public boolean equals(Object o) {
        // Identity equality replaces AbstractList's element-wise comparison, and the identity hash
        // keeps hashCode consistent with it.
        return this == o;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    private static ListCell checked(ListCell c) {
        if (c == null) {
            throw new NoSuchElementException();
        }
        return c;
    }

    public ListIterator listIterator(int index) {
        // The starting cell is found by walking index links from the front.
        return new CellIterator(index);
    }

    private class CellIterator implements ListIterator {
        /**
         * The cell the next call to next returns, or null at the end; nextIndex counts the
         * elements before it, and lastReturned is the cell that remove and set act on.
         */
        private ListCell next;
        private ListCell lastReturned;
        private int nextIndex;
        private int expected = modCount;

        CellIterator(int index) {
            next = getCell(index);
            nextIndex = index;
        }

        public boolean hasNext() {
            // Tested by index against size rather than by next being null.
            return nextIndex < size;
        }

        public Object next() {
            check();
            if (next == null) {
                throw new NoSuchElementException();
            }
            lastReturned = next;
            next = next.succ;
            nextIndex++;
            return lastReturned.info;
        }

        public boolean hasPrevious() {
            return nextIndex > 0;
        }

        public Object previous() {
            check();
            // At the end the step back starts from last; the returned cell becomes next, so a
            // following next() returns the same element again.
            next = next == null ? last : next.pred;
            if (next == null) {
                throw new NoSuchElementException();
            }
            lastReturned = next;
            nextIndex--;
            return lastReturned.info;
        }

        public int nextIndex() {
            return nextIndex;
        }

        public int previousIndex() {
            return nextIndex - 1;
        }

        public void remove() {
            check();
            if (lastReturned == null) {
                throw new IllegalStateException();
            }
            // After previous, next is the returned cell and moves past it with the index
            // unchanged; after next, the removed cell lay before the cursor, so with a, b, c and a
            // returned, nextIndex goes from 1 to 0.
            if (next == lastReturned) {
                next = lastReturned.succ;
            } else {
                nextIndex--;
            }
            removeCell(lastReturned);
            lastReturned = null;
            // removeCell bumped modCount, so this iterator takes the new count to keep working.
            expected = modCount;
        }

        public void set(Object o) {
            if (lastReturned == null) {
                throw new IllegalStateException();
            }
            // Only the element changes and no link, so modCount is left as it is.
            lastReturned.info = o;
        }

        public void add(Object o) {
            check();
            // A null next means the end, where insertBefore appends; raising nextIndex keeps the
            // next call to next() on the same element as before.
            insertBefore(o, next);
            lastReturned = null;
            nextIndex++;
            expected = modCount;
        }

        private void check() {
            if (expected != modCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    /** A live cursor over the cells of a list. */
    static class CellCursor implements ObjectCursor, dalrarel.A.J.T {
        private final ObjectList list;
        private ListCell cell;

        CellCursor(ObjectList list) {
            this.list = list;
            this.cell = list.first;
        }

        public boolean ok() {
            return cell != null;
        }

        public Object current() {
            return cell != null ? cell.info : null;
        }

        public void next() {
            if (cell != null) {
                cell = cell.succ;
            }
        }

        public void prev() {
            if (cell != null) {
                cell = cell.pred;
            }
        }

        public void toFirst() {
            cell = list.first;
        }

        public void toLast() {
            cell = list.last;
        }

        /**
         * The size of the whole list, whatever the cursor's position.
         */
        public int size() {
            return list.size;
        }
    }

    /** Makes the cell for a new element; a list of a kind may make cells of a kind. */
    protected ListCell createCell(Object o) {
        // Both insert methods get their cells here, so an override changes the cell type of every
        // new element.
        return new ListCell(o);
    }

    public ListEntry lastEntry() {
        return lastCell();
    }

    public Object removeEntry(ListEntry entry) {
        return removeCell((ListCell) entry);
    }

    /** Takes the element the cursor stands on out of this list; the cursor can still move on. */
    public Object removeAt(Cursor c) {
        // The cursor must be a CellCursor standing on a cell of this list; a cell of another list
        // is refused by removeCell.
        return removeCell(((CellCursor) c).cell);
    }

    /** Adds the element unless the list holds it already; whether it was added. */
    public boolean addUnique(Object o) {
        // The search walks the whole list before adding, so the cost grows with its size; a null
        // element is added at most once.
        return findCell(o) == null && add(o);
    }
}
