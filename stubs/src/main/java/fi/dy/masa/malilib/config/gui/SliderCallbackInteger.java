// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.SliderCallbackInteger, written from DLC Manager's callers.
// Maps a slider position 0..1 onto the config's integer range.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

public class SliderCallbackInteger implements ISliderCallback {
    private final IConfigInteger config;
    private final ButtonBase resetButton;

    public SliderCallbackInteger(IConfigInteger config, ButtonBase resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    private long range() {
        return (long) config.getMaxIntegerValue() - config.getMinIntegerValue();
    }

    @Override
    public int getMaxSteps() {
        return (int) Math.min(Integer.MAX_VALUE, range() + 1);
    }

    @Override
    public double getValueRelative() {
        long range = range();
        return range <= 0 ? 0 : ((long) config.getIntegerValue() - config.getMinIntegerValue()) / (double) range;
    }

    @Override
    public void setValueRelative(double relativeValue) {
        double rel = Math.max(0, Math.min(1, relativeValue));
        config.setIntegerValue((int) (config.getMinIntegerValue() + Math.round(rel * range())));
        if (resetButton != null) {
            resetButton.setEnabled(config.isModified());
        }
    }

    @Override
    public String getFormattedDisplayValue() {
        return String.valueOf(config.getIntegerValue());
    }
}
