// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.ButtonPressDirtyListenerSimple, written from DLC Manager's callers.
// Remembers that a button was pressed.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

public class ButtonPressDirtyListenerSimple implements IButtonActionListener {
    private boolean dirty;

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }
}
