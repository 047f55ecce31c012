// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigBase, written from DLC Manager's callers.
package fi.dy.masa.malilib.config;

public interface IConfigBase {
    String getName();

    /** The hover comment, or null. */
    String getComment();

    default String getPrettyName() {
        return getName();
    }

    default String getConfigGuiDisplayName() {
        return getPrettyName();
    }
}
