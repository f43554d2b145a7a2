/*
 * Gives access to a track's graph node and segment, nothing more.
 */
package ralrazo;

import dalrarel.graph.base.Node;

/**
 * A planned bus track seen as a backbone part: the temporary node that stands for it and its
 * segment. Every one is a {@link BusEnd}.
 */
interface BackboneEntry {
  Node getNode();

  Segment getSegment();
}
