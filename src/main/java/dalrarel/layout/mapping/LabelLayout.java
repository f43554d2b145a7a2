/*
 * Keeps a label's box, model, parameter and placement wishes in plain mutable fields that are
 * never checked. Anchor type and side position are bit sets: each isX method tests one bit, so one
 * value may answer yes to several. Getters hand out the stored objects, so changing the returned
 * oriented box moves the label itself.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.RectD;

/**
 * The box of a label, the label model that places it and the model parameter that placed it.
 * A label layout also says where its label wants to be beside an edge: the anchor type, the side
 * position and the distance; {@link #getPreferredPlacement()} is the layout whose values count,
 * this one unless another is set.
 */
public class LabelLayout implements EdgeLabel {
    /**
     * Starts as a box rather than null, so the offset methods work on a new label; only
     * setOrientedBox(null) makes them throw NullPointerException.
     */
    private OrientedBox orientedBox = new OrientedBox(0, 0, 0, 0);
    private LabelModel labelModel;
    private Object modelParameter;
    private byte anchorType = 4;
    private byte sidePosition = 8;
    private double distance;
    /**
     * Points to itself, so getPreferredPlacement answers this label until another is set; after
     * setPreferredPlacement(null) it answers null.
     */
    private LabelLayout preferredPlacement = this;

    public LabelLayout() {
    }

    public LabelLayout(LabelModel labelModel, Object modelParameter) {
        this.labelModel = labelModel;
        this.modelParameter = modelParameter;
    }

    public OrientedBox getOrientedBox() {
        return orientedBox;
    }

    public void setOrientedBox(OrientedBox orientedBox) {
        this.orientedBox = orientedBox;
    }

    public LabelModel getLabelModel() {
        return labelModel;
    }

    public void setLabelModel(LabelModel labelModel) {
        this.labelModel = labelModel;
    }

    public Object getModelParameter() {
        return modelParameter;
    }

    public void setModelParameter(Object modelParameter) {
        this.modelParameter = modelParameter;
    }

    /** Where along its edge the label wants to be: 1 at the source, 2 at the target, 4 (the default) at the center. */
    public byte getAnchorType() {
        return anchorType;
    }

    public void setAnchorType(byte anchorType) {
        this.anchorType = anchorType;
    }

    /** The side of its edge, looking from source to target: 8 (the default) on the edge, 16 left, 32 right. */
    public byte getSidePosition() {
        return sidePosition;
    }

    public void setSidePosition(byte sidePosition) {
        this.sidePosition = sidePosition;
    }

    /** The gap between a label beside its edge and the edge. */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isAtSource() {
        // Tests bit 1 only: anchor type 3 is both at the source and fixed, and 5 is both at the
        // source and at the center.
        return (anchorType & 1) != 0;
    }

    public boolean isAtCenter() {
        return (anchorType & 4) != 0;
    }

    public boolean isOnEdge() {
        // True whenever bit 8 is set, so 24 counts as on the edge while also carrying the left
        // bit.
        return (sidePosition & 8) != 0;
    }

    public LabelLayout getPreferredPlacement() {
        return preferredPlacement;
    }

    public void setPreferredPlacement(LabelLayout preferredPlacement) {
        this.preferredPlacement = preferredPlacement;
    }

    /** The upright bounding box of the label. */
    public dalrarel.A.J.K getBox() {
        // Makes a new object on each call from the oriented box's current bounding box.
        return new dalrarel.A.J.K(orientedBox.getBoundingBox());
    }

    /**
     * LabelLayoutTranslator reads this: a located or free constraint makes an edge label's offset
     * relative to the source, any other to the target.
     */
    private PortConstraint portConstraint = PortConstraint.create(PortConstraint.ANY_SIDE);

    /** Where the label box stands: its anchor. */
    public double getOffsetX() {
        return orientedBox.getAnchorX();
    }

    public double getOffsetY() {
        return orientedBox.getAnchorY();
    }

    public void setOffset(double x, double y) {
        // LabelLayoutTranslator calls this to turn the anchor into an offset relative to a node
        // before its core runs.
        orientedBox.setAnchor(x, y);
    }

    /** The end of its edge the label keeps to; any side (free) unless set. */
    public PortConstraint getPortConstraint() {
        return portConstraint;
    }

    public void setPortConstraint(PortConstraint portConstraint) {
        this.portConstraint = portConstraint;
    }

    /** The model parameter, when it is one of LabelLayoutParameters; otherwise new ones. */
    public LabelLayoutParameters parameters() {
        // A parameter of any other type yields a new default object on every call, so flips or an
        // angle set on that result are lost unless it is stored as the model parameter.
        return modelParameter instanceof LabelLayoutParameters ? (LabelLayoutParameters) modelParameter
                : new LabelLayoutParameters();
    }

    public LabelModel getModel() {
        return getLabelModel();
    }

    /** Whether the label keeps to the target end of its edge. */
    public boolean isFixed() {
        return (anchorType & 2) != 0;
    }
}
