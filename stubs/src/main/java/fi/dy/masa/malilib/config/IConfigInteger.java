// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigInteger, written from DLC Manager's callers.
package fi.dy.masa.malilib.config;

public interface IConfigInteger extends IConfigValue, IConfigSlider {
    int getIntegerValue();

    int getDefaultIntegerValue();

    void setIntegerValue(int value);

    int getMinIntegerValue();

    int getMaxIntegerValue();
}
