/*
 * Decides by key presence alone: any of the four grouping providers being registered returns true,
 * whatever values it holds, even null for every edge. No edge is read, so the check costs four
 * lookups.
 */
package dalrarel.layout.mapping;

/**
 * Checks of a graph's data before a layout.
 */
public final class LayoutGraphChecks {
    private LayoutGraphChecks() {
    }

    /** Whether the graph constrains ports or groups edge ends, which a plain core does not honour. */
    public static boolean requiresPreprocessing(LayoutGraph graph) {
        return graph.getDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY) != null
                || graph.getDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY) != null
                || graph.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY) != null
                || graph.getDataProvider(GroupingKeys.TARGET_GROUPID_KEY) != null;
    }
}
