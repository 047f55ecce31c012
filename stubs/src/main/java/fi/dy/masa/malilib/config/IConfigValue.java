// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigValue, written from DLC Manager's callers.
package fi.dy.masa.malilib.config;

public interface IConfigValue extends IConfigBase, IConfigResettable, IStringRepresentable {
}
