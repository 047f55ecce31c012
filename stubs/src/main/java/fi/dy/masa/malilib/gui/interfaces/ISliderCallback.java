// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.interfaces.ISliderCallback, written from DLC Manager's callers.
package fi.dy.masa.malilib.gui.interfaces;

public interface ISliderCallback {
    int getMaxSteps();

    /** The value as a fraction 0..1 of its range. */
    double getValueRelative();

    void setValueRelative(double relativeValue);

    String getFormattedDisplayValue();
}
