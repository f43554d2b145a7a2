/*
 * An immutable triple; the constructor accepts any int, so a caller passing values other than 0 or
 * 1 gets them back unchanged.
 */
package dalrarel.A.G.H.tree;

/**
 * Which sides of a lane's nodes ask for room: 1 for yes, 0 for no.
 */
public class SideFlags {
  private final int left;
  private final int right;
  private final int port;

  public SideFlags(int left, int right, int port) {
    this.left = left;
    this.right = right;
    this.port = port;
  }

  public int left() {
    return left;
  }

  public int right() {
    return right;
  }

  /** The flag for the port sides. */
  public int port() {
    return port;
  }
}
