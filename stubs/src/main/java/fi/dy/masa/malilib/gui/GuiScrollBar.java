// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.GuiScrollBar, written from DLC Manager's callers.
// Holds the scroll position, always within 0..max; drawing is left out.
package fi.dy.masa.malilib.gui;

public class GuiScrollBar {
    private int value;
    private int maxValue;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(value, maxValue));
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = Math.max(0, maxValue);
        setValue(value);
    }

    public void offsetValue(int offset) {
        setValue(value + offset);
    }
}
