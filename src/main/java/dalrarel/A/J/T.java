/*
 * R casts the current element to PointD, so cursors over other element types throw.
 */
package dalrarel.A.J;

import dalrarel.graph.base.Cursor;
import dalrarel.graph.geom.PointD;

/** A cursor over points, under its short name. */
public interface T extends Cursor {
    default M R() { return M.of((PointD) current()); }
}
