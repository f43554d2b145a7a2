/*
 * Defines the provider keys the grouping code shares: GroupHierarchy reads the id, parent id and
 * group flag keys, and NodeBoundsCalculator reads NODE_INSETS and expects DoubleInsets values.
 * Each alias is assigned the same object, so a provider stored under any alias is found under
 * every other name of that key. Keys with their own string stay separate.
 */
package dalrarel.layout.grouping;

/**
 * Keys of the data providers that describe groups and other per-node data. Several names stand
 * for one key: each alias is the very same key object.
 */
public final class LayoutDataKeys {
    private LayoutDataKeys() {
    }

    /** Each node's id, to which the parent ids refer. */
    public static final Object NODE_ID_KEY = "dalrarel.layout.grouping.LayoutDataKeys.NODE_ID_KEY";
    public static final Object ID_KEY = NODE_ID_KEY;
    public static final Object LEADER_KEY = NODE_ID_KEY;
    public static final Object GROUP_OF_KEY = NODE_ID_KEY;
    public static final Object TERTIARY_KEY = NODE_ID_KEY;
    public static final Object GROUP_ID_KEY = NODE_ID_KEY;
    public static final Object REPRESENTATIVE_KEY = NODE_ID_KEY;

    /** The id of each node's group, or null at the top level. */
    public static final Object PARENT_ID_KEY = "dalrarel.layout.grouping.LayoutDataKeys.PARENT_ID_KEY";
    public static final Object PARENT_KEY = PARENT_ID_KEY;
    public static final Object GROUP_OWNER_KEY = PARENT_ID_KEY;
    public static final Object SECONDARY_KEY = PARENT_ID_KEY;
    public static final Object GROUP_KEY = PARENT_ID_KEY;
    public static final Object MAPPED_NODE_KEY = PARENT_ID_KEY;

    /** Whether a node is a group node. */
    public static final Object GROUP_FLAG_KEY = "dalrarel.layout.grouping.LayoutDataKeys.GROUP_FLAG_KEY";
    public static final Object MOVABLE_FLAG_KEY = GROUP_FLAG_KEY;
    public static final Object PRIMARY_KEY = GROUP_FLAG_KEY;
    public static final Object IS_GROUP_KEY = GROUP_FLAG_KEY;
    public static final Object GROUP_DPKEY = GROUP_FLAG_KEY;

    /** The insets of a group node around its content. */
    public static final Object NODE_INSETS = "dalrarel.layout.grouping.LayoutDataKeys.NODE_INSETS";
    public static final Object INSETS_KEY = NODE_INSETS;

    /** The minimum size of a group node. */
    public static final Object MINIMUM_SIZE_KEY = "dalrarel.layout.grouping.LayoutDataKeys.MINIMUM_SIZE_KEY";
    public static final Object NODE_SIZE = MINIMUM_SIZE_KEY;
    public static final Object SIZE_KEY = MINIMUM_SIZE_KEY;

    public static final Object DUMMY_NODE_KEY = "dalrarel.layout.grouping.LayoutDataKeys.DUMMY_NODE_KEY";
    public static final Object EDGE_GROUP = "dalrarel.layout.grouping.LayoutDataKeys.EDGE_GROUP";
    public static final Object FIRST_KEY = "dalrarel.layout.grouping.LayoutDataKeys.FIRST_KEY";
    public static final Object SECOND_KEY = "dalrarel.layout.grouping.LayoutDataKeys.SECOND_KEY";
    public static final Object NODE_LABELS = "dalrarel.layout.grouping.LayoutDataKeys.NODE_LABELS";
    public static final Object NODE_LOOKUP_KEY = "dalrarel.layout.grouping.LayoutDataKeys.NODE_LOOKUP_KEY";
    public static final Object NODE_VISIBILITY = "dalrarel.layout.grouping.LayoutDataKeys.NODE_VISIBILITY";
    public static final Object ORIGINAL_NODE_ID_KEY = "dalrarel.layout.grouping.LayoutDataKeys.ORIGINAL_NODE_ID_KEY";
    public static final Object PROXY_FLAG_KEY = "dalrarel.layout.grouping.LayoutDataKeys.PROXY_FLAG_KEY";
    public static final Object PROXY_MAPPING_KEY = "dalrarel.layout.grouping.LayoutDataKeys.PROXY_MAPPING_KEY";
    public static final Object ROOT_KEY = "dalrarel.layout.grouping.LayoutDataKeys.ROOT_KEY";
}
