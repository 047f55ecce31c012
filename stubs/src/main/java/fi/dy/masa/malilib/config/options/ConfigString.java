// Stand-in for MaLiLib's fi.dy.masa.malilib.config.options.ConfigString, written from DLC Manager's callers.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigValue;
import java.util.Objects;

public class ConfigString extends ConfigBase implements IConfigValue {
    private final String defaultValue;
    private String value;

    public ConfigString(String name, String defaultValue, String comment) {
        super(name, comment, name);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public String getDefaultStringValue() {
        return defaultValue;
    }

    @Override
    public void setValueFromString(String value) {
        // Stores the text without firing a value-change callback, which MaLiLib's ConfigString
        // fires when the text changes.
        this.value = value;
    }

    @Override
    public boolean isModified() {
        return !Objects.equals(value, defaultValue);
    }

    @Override
    public boolean isModified(String newValue) {
        return !Objects.equals(newValue, defaultValue);
    }

    @Override
    public void resetToDefault() {
        value = defaultValue;
    }
}
