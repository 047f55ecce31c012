// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigDouble, written from DLC Manager's callers.
package fi.dy.masa.malilib.config;

public interface IConfigDouble extends IConfigValue, IConfigSlider {
    double getDoubleValue();

    double getDefaultDoubleValue();

    void setDoubleValue(double value);

    double getMinDoubleValue();

    double getMaxDoubleValue();
}
