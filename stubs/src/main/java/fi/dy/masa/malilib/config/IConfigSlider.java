// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigSlider, written from DLC Manager's callers.
package fi.dy.masa.malilib.config;

public interface IConfigSlider extends IConfigValue {
    default boolean shouldUseSlider() {
        return false;
    }

    default void toggleUseSlider() {
    }
}
