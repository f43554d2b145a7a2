/*
 * Holds one public, mutable int that setIndex writes and that starts at zero.
 */
package dalrarel.graph.util;

/**
 * A value that receives an index, such as the number of the circle a node is placed on.
 */
public class IndexHolder {
    public int index;

    public void setIndex(int index) {
        this.index = index;
    }
}
