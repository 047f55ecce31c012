// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigBoolean, written from DLC Manager's callers.
package fi.dy.masa.malilib.config;

public interface IConfigBoolean extends IConfigValue {
    boolean getBooleanValue();

    boolean getDefaultBooleanValue();

    void setBooleanValue(boolean value);

    default void toggleBooleanValue() {
        setBooleanValue(!getBooleanValue());
    }
}
