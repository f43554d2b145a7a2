package dalrarel.A.G;

import dalrarel.layout.mapping.GroupingKeys;

/** The grouping keys of edge ends under their short name; see {@link GroupingKeys}. */
public interface L_2 {
    Object SOURCE_GROUPID_KEY = GroupingKeys.SOURCE_GROUPID_KEY;
    Object TARGET_GROUPID_KEY = GroupingKeys.TARGET_GROUPID_KEY;
    Object SOURCE_PORT_CONSTRAINT_KEY = GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY;
    Object TARGET_PORT_CONSTRAINT_KEY = GroupingKeys.TARGET_PORT_CONSTRAINT_KEY;
}
