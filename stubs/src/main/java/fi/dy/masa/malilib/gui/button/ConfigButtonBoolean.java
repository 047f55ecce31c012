// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.button.ConfigButtonBoolean, written from DLC Manager's callers.
// Shows a boolean config's value; a click toggles it before the action listener runs.
package fi.dy.masa.malilib.gui.button;

import fi.dy.masa.malilib.config.IConfigBoolean;

public class ConfigButtonBoolean extends ButtonGeneric {
    private final IConfigBoolean config;

    public ConfigButtonBoolean(int x, int y, int width, int height, IConfigBoolean config) {
        super(x, y, width, height, "");
        this.config = config;
        updateDisplayString();
    }

    @Override
    protected boolean onMouseClickedImpl(int mouseX, int mouseY, int mouseButton) {
        config.toggleBooleanValue();
        updateDisplayString();
        return super.onMouseClickedImpl(mouseX, mouseY, mouseButton);
    }

    @Override
    public void updateDisplayString() {
        // Uncoloured here, unlike MaLiLib's green true and red false.
        setDisplayString(String.valueOf(config.getBooleanValue()));
    }
}
