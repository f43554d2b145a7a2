/*
 * Keeps an ordered list of entries, each wrapping one PortConstraint. add wraps and appends;
 * entries hands out an iterator over the same list.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ports a node offers its edge ends: port constraints, each for a number of ends. A node
 * without any port constraint offers every point of its border.
 */
public class PortConstraints {
    /** Key of the provider that gives each node its PortConstraints. */
    public static final Object KEY = "dalrarel.layout.mapping.PortConstraints.KEY";

    private final List entries = new ArrayList();

    /** Adds a port; the number of ends it takes is not kept, a port takes any number. */
    public void add(PortConstraint constraint, int ends) {
        // Duplicates are kept: adding the same constraint twice yields two entries.
        entries.add(new Entry(constraint));
    }

    /** The entries, in the order they were added. */
    public Iterator entries() {
        // This is the list's own iterator, so its remove deletes entries, and adding while
        // iterating makes it throw ConcurrentModificationException.
        return entries.iterator();
    }

    /** One port. */
    public static class Entry {
        private final PortConstraint constraint;

        Entry(PortConstraint constraint) {
            this.constraint = constraint;
        }

        public PortConstraint getConstraint() {
            return constraint;
        }
    }
}
