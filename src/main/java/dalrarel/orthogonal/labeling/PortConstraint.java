/*
 * Four directions declared in the order NORTH, EAST, SOUTH, WEST; LayoutSettings' symbol table
 * depends on that order. matches is plain identity.
 */
package dalrarel.orthogonal.labeling;

/**
 * The direction an edge of an orthogonal drawing leaves its source in.
 */
public enum PortConstraint {
  NORTH, EAST, SOUTH, WEST;

  public boolean matches(PortConstraint other) {
    return this == other;
  }

  public boolean isHorizontal() {
    return this == EAST || this == WEST;
  }
}
