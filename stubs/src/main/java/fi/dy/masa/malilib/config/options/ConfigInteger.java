// Stand-in for MaLiLib's fi.dy.masa.malilib.config.options.ConfigInteger, written from DLC Manager's callers.
// Values are kept within [min, max]; text that is not a whole number is ignored.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigInteger;

public class ConfigInteger extends ConfigBase implements IConfigInteger {
    private final int defaultValue;
    private final int minValue;
    private final int maxValue;
    private int value;
    private boolean useSlider;

    public ConfigInteger(String name, int defaultValue, int minValue, int maxValue, String comment) {
        super(name, comment, name);
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = defaultValue;
    }

    @Override
    public int getIntegerValue() {
        return value;
    }

    @Override
    public int getDefaultIntegerValue() {
        return defaultValue;
    }

    @Override
    public void setIntegerValue(int value) {
        // Clamps and stores without notifying a value-change callback, unlike MaLiLib, which calls
        // onValueChanged when the value changes.
        this.value = Math.max(minValue, Math.min(value, maxValue));
    }

    @Override
    public int getMinIntegerValue() {
        return minValue;
    }

    @Override
    public int getMaxIntegerValue() {
        return maxValue;
    }

    @Override
    public boolean shouldUseSlider() {
        return useSlider;
    }

    @Override
    public void toggleUseSlider() {
        useSlider = !useSlider;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(value);
    }

    @Override
    public String getDefaultStringValue() {
        return String.valueOf(defaultValue);
    }

    @Override
    public void setValueFromString(String value) {
        try {
            setIntegerValue(Integer.parseInt(value.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            // not a number: keep the current value
        }
    }

    @Override
    public boolean isModified() {
        return value != defaultValue;
    }

    @Override
    public boolean isModified(String newValue) {
        try {
            return Integer.parseInt(newValue.trim()) != defaultValue;
        } catch (NumberFormatException | NullPointerException e) {
            return true;
        }
    }

    @Override
    public void resetToDefault() {
        value = defaultValue;
    }
}
