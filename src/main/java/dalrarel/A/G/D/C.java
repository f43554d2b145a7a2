/*
 * Re-exports the grouping data keys under short names, so a key read here is the same object as
 * the one in LayoutDataKeys.
 */
package dalrarel.A.G.D;

import dalrarel.layout.grouping.LayoutDataKeys;

/** The grouping keys under their short names; see {@link LayoutDataKeys}. */
public interface C {
    Object A = LayoutDataKeys.GROUP_FLAG_KEY;
    Object B = LayoutDataKeys.PARENT_ID_KEY;
    Object E = LayoutDataKeys.NODE_ID_KEY;
    Object C_3 = LayoutDataKeys.NODE_INSETS;
    Object D = LayoutDataKeys.MINIMUM_SIZE_KEY;
}
