/*
 * Names the four keys under which a graph gives per-edge group ids and port constraints for each
 * end; LayoutGraphChecks looks for any of them to decide that a graph needs preprocessing. Each
 * key is a distinct string holding its qualified constant name, so no two of them compare equal.
 */
package dalrarel.layout.mapping;

/**
 * Keys of the data providers that bundle edge ends and constrain their ports.
 */
public final class GroupingKeys {
    private GroupingKeys() {
    }

    /** Edges whose source group ids are equal leave their source together. */
    public static final Object SOURCE_GROUPID_KEY = "dalrarel.layout.mapping.GroupingKeys.SOURCE_GROUPID_KEY";

    /** Edges whose target group ids are equal reach their target together. */
    public static final Object TARGET_GROUPID_KEY = "dalrarel.layout.mapping.GroupingKeys.TARGET_GROUPID_KEY";

    /** The port constraint of each edge's source end. */
    public static final Object SOURCE_PORT_CONSTRAINT_KEY = "dalrarel.layout.mapping.GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY";

    /** The port constraint of each edge's target end. */
    public static final Object TARGET_PORT_CONSTRAINT_KEY = "dalrarel.layout.mapping.GroupingKeys.TARGET_PORT_CONSTRAINT_KEY";
}
