/*
 * Keeps one resource bundle, replaced on each successful load; before the first one the bundle is
 * null.
 */
package dalrarel.layout.option;

import java.util.ResourceBundle;

/**
 * The texts that describe options, from a resource bundle.
 */
public class ResourceLoader {
    private ResourceBundle bundle;

    /** Loads the bundle of the base name; throws MissingResourceException if there is none. */
    public void load(String baseName) {
        bundle = ResourceBundle.getBundle(baseName);
    }
}
