package dalrarel.A.G.D;

import java.awt.geom.Rectangle2D;

import dalrarel.A.A.X;
import dalrarel.A.A.Y;
import dalrarel.A.G.RA;

/** Gives the bounds of a group node that holds the given nodes. */
public interface D {
    Rectangle2D A(RA graph, Y group, X nodes);
}
