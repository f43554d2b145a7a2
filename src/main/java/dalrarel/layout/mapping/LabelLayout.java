package dalrarel.layout.mapping;

import dalrarel.graph.geom.OrientedBox;

/**
 * The box of a label, the label model that places it and the model parameter that placed it.
 */
public class LabelLayout {
    private OrientedBox orientedBox = new OrientedBox(0, 0, 0, 0);
    private LabelModel labelModel;
    private Object modelParameter;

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

    /** The upright box that holds the label. */
    public dalrarel.graph.geom.RectD getBox() {
        return orientedBox.getBoundingBox();
    }
}
