// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton, written from DLC Manager's callers.
// After the option button changed the config, the reset button is enabled only if the config is modified.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

public class ConfigOptionChangeListenerButton implements IButtonActionListener {
    private final IConfigResettable config;
    private final ButtonBase buttonReset;
    private final ButtonPressDirtyListenerSimple dirtyListener;

    public ConfigOptionChangeListenerButton(IConfigResettable config, ButtonBase buttonReset,
            ButtonPressDirtyListenerSimple dirtyListener) {
        this.config = config;
        this.buttonReset = buttonReset;
        this.dirtyListener = dirtyListener;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        buttonReset.setEnabled(config.isModified());
        if (dirtyListener != null) {
            dirtyListener.actionPerformedWithButton(button, mouseButton);
        }
    }
}
