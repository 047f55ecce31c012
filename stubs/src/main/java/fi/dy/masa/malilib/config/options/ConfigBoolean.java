// Stand-in for MaLiLib's fi.dy.masa.malilib.config.options.ConfigBoolean, written from DLC Manager's callers.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigBoolean;

public class ConfigBoolean extends ConfigBase implements IConfigBoolean {
    private final boolean defaultValue;
    private boolean value;

    public ConfigBoolean(String name, boolean defaultValue, String comment, String prettyName) {
        super(name, comment, prettyName);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public boolean getBooleanValue() {
        return value;
    }

    @Override
    public boolean getDefaultBooleanValue() {
        return defaultValue;
    }

    @Override
    public void setBooleanValue(boolean value) {
        // Stores the value without notifying a value-change callback, which MaLiLib's
        // ConfigBoolean calls when the value actually changes.
        this.value = value;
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
        this.value = Boolean.parseBoolean(value);
    }

    @Override
    public boolean isModified() {
        return value != defaultValue;
    }

    @Override
    public boolean isModified(String newValue) {
        return Boolean.parseBoolean(newValue) != defaultValue;
    }

    @Override
    public void resetToDefault() {
        value = defaultValue;
    }
}
