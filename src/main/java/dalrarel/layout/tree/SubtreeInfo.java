/*
 * A plain settings holder whose getters use other names than its setters: getStyle, getSpacing,
 * getLeftMargin and getRightMargin return the orientation, node spacing, minimum node distance and
 * parent distance.
 */
package dalrarel.layout.tree;

/**
 * How the reverse-edge path lays out a group of equal siblings and the edges around it: the
 * orientation is the style of the connector outline and of the edges (0 pointed, 1 square), the
 * node spacing the gap it leaves, the minimum node distance and the parent distance the margins
 * of the placer that puts the group's members side by side and beyond their parent.
 */
public class SubtreeInfo {
    /**
     * Stays 0 unless set, which the overview calls the pointed style; the spacing defaults to 10
     * and both distances to 20.
     */
    private byte orientation;
    private double nodeSpacing = 10;
    private double minNodeDistance = 20;
    private double parentDistance = 20;

    public void setOrientation(byte orientation) {
        this.orientation = orientation;
    }

    public void setNodeSpacing(double nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    public void setMinNodeDistance(double minNodeDistance) {
        this.minNodeDistance = minNodeDistance;
    }

    public void setParentDistance(double parentDistance) {
        this.parentDistance = parentDistance;
    }

    /** The orientation. */
    public byte getStyle() {
        return orientation;
    }

    /** The node spacing. */
    public double getSpacing() {
        return nodeSpacing;
    }

    /** The minimum node distance. */
    public double getLeftMargin() {
        return minNodeDistance;
    }

    /** The parent distance. */
    public double getRightMargin() {
        return parentDistance;
    }
}
