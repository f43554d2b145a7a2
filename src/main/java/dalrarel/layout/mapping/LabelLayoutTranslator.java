package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.util.ObjectDataProvider;

/**
 * The label stage of a layouter. While its core runs, the labels it translates are given under
 * {@link LabelKeys} with their offsets (box anchors) relative: a node label's to its node's center,
 * an edge label's to the upper left corner of the edge's source if its port constraint is located
 * or free, else of the target. The core makes them absolute again. Edge labels that are not
 * written back get their boxes back afterwards.
 */
public class LabelLayoutTranslator extends AbstractLayoutStage {
    private boolean translateNodeLabels;
    private boolean translateEdgeLabels;
    private boolean writeBackEdgeLabels;

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(final LayoutGraph graph) {
        final ObjectDataProvider labels = new ObjectDataProvider() {
            public Object get(Object o) {
                return o instanceof Node ? (Object) graph.getLabelLayout((Node) o) : graph.getLabelLayout((Edge) o);
            }
        };
        final List kept = new ArrayList();
        if (translateNodeLabels) {
            graph.addDataProvider(LabelKeys.NODE_LABEL_DPKEY, labels);
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final LabelLayout[] ls = graph.getLabelLayout(nc.node());
                for (int i = 0; i < ls.length; i++) {
                    ls[i].setOffset(ls[i].getOffsetX() - graph.getCenterX(nc.node()), ls[i].getOffsetY() - graph.getCenterY(nc.node()));
                }
            }
        }
        if (translateEdgeLabels) {
            graph.addDataProvider(LabelKeys.EDGE_LABEL_DPKEY, labels);
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final LabelLayout[] ls = graph.getLabelLayout(ec.edge());
                for (int i = 0; i < ls.length; i++) {
                    if (!writeBackEdgeLabels) {
                        kept.add(new Object[]{ls[i], new OrientedBox(ls[i].getOrientedBox())});
                    }
                    final PortConstraint pc = ls[i].getPortConstraint();
                    final Node v = pc.isLocated() || pc.isFree() ? ec.edge().source() : ec.edge().target();
                    ls[i].setOffset(ls[i].getOffsetX() - graph.getX(v), ls[i].getOffsetY() - graph.getY(v));
                }
            }
        }
        try {
            doLayoutCore(graph);
        } finally {
            graph.removeDataProvider(LabelKeys.NODE_LABEL_DPKEY);
            graph.removeDataProvider(LabelKeys.EDGE_LABEL_DPKEY);
            for (int i = 0; i < kept.size(); i++) {
                final Object[] k = (Object[]) kept.get(i);
                ((LabelLayout) k[0]).getOrientedBox().copyFrom((OrientedBox) k[1]);
            }
        }
    }

    public void setTranslateNodeLabels(boolean translate) {
        translateNodeLabels = translate;
    }

    public void setTranslateEdgeLabels(boolean translate) {
        translateEdgeLabels = translate;
    }

    public void setWriteBackEdgeLabels(boolean writeBack) {
        writeBackEdgeLabels = writeBack;
    }
}
