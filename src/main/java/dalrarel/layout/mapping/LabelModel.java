package dalrarel.layout.mapping;

/**
 * Where a label may stand relative to its owner.
 */
public interface LabelModel {
}
