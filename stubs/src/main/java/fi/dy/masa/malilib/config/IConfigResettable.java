// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigResettable, written from DLC Manager's callers.
package fi.dy.masa.malilib.config;

public interface IConfigResettable {
    /** True when the current value differs from the default. */
    boolean isModified();

    void resetToDefault();
}
