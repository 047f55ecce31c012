// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetSlider, written from DLC Manager's callers.
// A click sets the value from where along the slider it lands; a scroll step moves it by one step.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

public class WidgetSlider extends WidgetBase {
    private final ISliderCallback callback;

    public WidgetSlider(int x, int y, int width, int height, ISliderCallback callback) {
        super(x, y, width, height);
        this.callback = callback;
    }

    public ISliderCallback getCallback() {
        return callback;
    }

    /** The value as the slider shows it. */
    public String getDisplayString() {
        return callback.getFormattedDisplayValue();
    }

    @Override
    protected boolean onMouseClickedImpl(int mouseX, int mouseY, int mouseButton) {
        callback.setValueRelative((mouseX - x - 2) / (double) Math.max(1, width - 4));
        return true;
    }

    @Override
    protected boolean onMouseScrolledImpl(int mouseX, int mouseY, double horizontal, double vertical) {
        if (vertical == 0) {
            return false;
        }
        double step = 1.0 / Math.max(1, callback.getMaxSteps() - 1);
        callback.setValueRelative(callback.getValueRelative() + (vertical > 0 ? step : -step));
        return true;
    }
}
