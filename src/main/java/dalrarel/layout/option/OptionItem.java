/*
 * Holds one value and decides whether a new one is taken. setValue first asks isEnabled, which
 * compares the enabler's current value with the enabling value. It then checks the new value
 * against the choices or the numeric bounds before storing it.
 */
package dalrarel.layout.option;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A named value of an option handler, with its choices or bounds, if any, and attributes for
 * editors. An item bound to another is enabled only while that one holds the given value; only an
 * enabled item takes a new value, and only one among its choices and within its bounds.
 */
public class OptionItem {
    private final String name;
    private Object value;
    private final Object[] choices;
    private final Number min;
    private final Number max;
    private final Map attributes = new HashMap();
    OptionItem enabler;
    Object enablingValue;

    OptionItem(String name, Object value, Object[] choices, Number min, Number max) {
        this.name = name;
        this.value = value;
        this.choices = choices;
        this.min = min;
        this.max = max;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public boolean isEnabled() {
        // Uses equals on the enabler's value, so the types must match: Integer 1 does not equal
        // Long 1.
        return enabler == null || enabler.getValue().equals(enablingValue);
    }

    void setValue(Object value) {
        if (!isEnabled()) {
            throw new IllegalStateException(name + " is disabled");
        }
        // Both bounds are inclusive: with min 0 and max 10, the value 10 is taken and 11 is
        // refused. The value passed to the constructor is stored without this check.
        if (choices != null && !Arrays.asList(choices).contains(value) || min != null
                && (((Number) value).doubleValue() < min.doubleValue() || ((Number) value).doubleValue() > max.doubleValue())) {
            throw new IllegalArgumentException(name + ": " + value);
        }
        this.value = value;
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
