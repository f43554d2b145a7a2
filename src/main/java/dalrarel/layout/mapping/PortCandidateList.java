/*
 * Extends ObjectList with a provider key and the Entry contract. The list itself adds no behavior
 * and holds its entries as plain objects, so readers cast each element to Entry.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.ObjectList;

/**
 * The ports a node offers its edge ends: a list of {@link Entry}s, given for each node under
 * {@link #KEY}.
 */
public class PortCandidateList extends ObjectList {
    /** Key of the provider that gives each node its candidate list. */
    public static final Object KEY = "dalrarel.layout.mapping.PortCandidateList.KEY";

    /** A candidate port and how many edge ends may use it. */
    public interface Entry {
        int getPriority();

        PortAssignment getConstraint();
    }
}
