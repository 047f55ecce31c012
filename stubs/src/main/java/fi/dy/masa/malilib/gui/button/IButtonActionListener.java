// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.button.IButtonActionListener, written from DLC Manager's callers.
package fi.dy.masa.malilib.gui.button;

public interface IButtonActionListener {
    void actionPerformedWithButton(ButtonBase button, int mouseButton);
}
