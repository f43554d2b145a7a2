package dalrarel.layout.mapping;

/**
 * The last step of a layout: see {@link LayoutFinalizer}.
 */
public class FinishingLayouter extends LayoutFinalizer {
}
