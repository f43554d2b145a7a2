package dalrarel.A.G.H.tree;

/**
 * Settings of a layer assignment; the kind decides what is read.
 */
public interface LayerSettings {
}
