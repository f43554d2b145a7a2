/*
 * An immutable record whose public final fields are set once here and read directly. The two
 * indices are boxed Integers, so either one may be null.
 */
package ralrazo;

/**
 * What {@link BusRouter} records for a routed edge: its group, whether it runs one way, and the
 * positions of the original edges it joins among the edges at their non-selected nodes.
 */
public class EdgeGroupInfo {
  public final Object group;
  public final boolean oneWay;
  public final Integer sourceIndex;
  public final Integer targetIndex;

  public EdgeGroupInfo(final Object group, final boolean oneWay, final Integer sourceIndex, final Integer targetIndex) {
    this.group = group;
    this.oneWay = oneWay;
    this.sourceIndex = sourceIndex;
    this.targetIndex = targetIndex;
  }
}
