// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.SliderCallbackDouble, written from DLC Manager's callers.
// Maps a slider position 0..1 onto the config's double range.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

public class SliderCallbackDouble implements ISliderCallback {
    private final IConfigDouble config;
    private final ButtonBase resetButton;

    public SliderCallbackDouble(IConfigDouble config, ButtonBase resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public int getMaxSteps() {
        return Integer.MAX_VALUE;
    }

    @Override
    public double getValueRelative() {
        double range = config.getMaxDoubleValue() - config.getMinDoubleValue();
        return range <= 0 ? 0 : (config.getDoubleValue() - config.getMinDoubleValue()) / range;
    }

    @Override
    public void setValueRelative(double relativeValue) {
        double rel = Math.max(0, Math.min(1, relativeValue));
        double min = config.getMinDoubleValue();
        config.setDoubleValue(Math.min(config.getMaxDoubleValue(), min + rel * (config.getMaxDoubleValue() - min)));
        if (resetButton != null) {
            resetButton.setEnabled(config.isModified());
        }
    }

    @Override
    public String getFormattedDisplayValue() {
        return String.format("%.4f", config.getDoubleValue());
    }
}
