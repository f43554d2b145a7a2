/*
 * Holds four router settings, each with its own getter and setter; nothing is checked or derived.
 * Until a setter is called, the values are the Java field defaults: a null key, zero distance,
 * grid routing off and zero spacing.
 */
package dalrarel.layout.mapping.ralrazo;

/**
 * The settings of an edge router: the key of the provider that marks the edges to route, the
 * least distance between segments and the grid the segments keep to, if grid routing is on.
 */
public class EdgeRouterSettings {
    private Object scopeKey;
    private double minimumDistance;
    /**
     * Setting the grid spacing does not switch this on; the two are set separately.
     */
    private boolean activateGridRouting;
    private double gridSpacing;

    public Object getScopeKey() {
        return scopeKey;
    }

    public void setScopeKey(Object scopeKey) {
        this.scopeKey = scopeKey;
    }

    public double getMinimumDistance() {
        return minimumDistance;
    }

    public void setMinimumDistance(double minimumDistance) {
        this.minimumDistance = minimumDistance;
    }

    public boolean isActivateGridRouting() {
        return activateGridRouting;
    }

    public void setActivateGridRouting(boolean activateGridRouting) {
        this.activateGridRouting = activateGridRouting;
    }

    public double getGridSpacing() {
        return gridSpacing;
    }

    public void setGridSpacing(double gridSpacing) {
        this.gridSpacing = gridSpacing;
    }
}
