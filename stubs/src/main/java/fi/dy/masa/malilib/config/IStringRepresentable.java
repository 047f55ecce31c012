// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IStringRepresentable, written from DLC Manager's callers.
package fi.dy.masa.malilib.config;

public interface IStringRepresentable {
    String getStringValue();

    String getDefaultStringValue();

    void setValueFromString(String value);

    /** True when the given text, as a value, would differ from the default. */
    boolean isModified(String newValue);
}
