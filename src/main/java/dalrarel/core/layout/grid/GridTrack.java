/*
 * Stores an index fixed at creation and five settable values, and offers each under a second name:
 * start and offset both read and write the position, and preferred is the minimum size. compareTo
 * uses the index alone, so a row and a column with the same index compare equal.
 */
package dalrarel.core.layout.grid;

/**
 * What a row and a column of a partition grid share: index, id, position, size, minimum size and
 * weight. Tracks are ordered by index.
 */
abstract class GridTrack implements Comparable {
    private final int index;
    private Object id;
    private double position;
    private double size;
    private double minSize;
    private double weight;

    GridTrack(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    /** The size; never below the minimum size. */
    public double getSize() {
        // Example: size 30 with minimum 50 gives 50, size 80 gives 80; setSize still stores the
        // raw value.
        return Math.max(size, minSize);
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getMinSize() {
        return minSize;
    }

    public void setMinSize(double minSize) {
        this.minSize = minSize;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int compareTo(Object o) {
        // An argument that is not a track throws ClassCastException.
        return Integer.compare(index, ((GridTrack) o).index);
    }

    public int index() { return getIndex(); }

    public Object id() { return getId(); }

    public double start() { return getPosition(); }

    public void setStart(double start) { setPosition(start); }

    public double getOffset() { return getPosition(); }

    public void setOffset(double offset) { setPosition(offset); }

    public double size() { return getSize(); }

    public double preferred() { return getMinSize(); }

    public void setPreferred(double preferred) { setMinSize(preferred); }

    public double weight() { return getWeight(); }
}
