// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.button.ButtonGeneric, written from DLC Manager's callers.
package fi.dy.masa.malilib.gui.button;

public class ButtonGeneric extends ButtonBase {
    public ButtonGeneric(int x, int y, int width, int height, String text, String... hoverStrings) {
        super(x, y, width, height, text, hoverStrings);
    }
}
