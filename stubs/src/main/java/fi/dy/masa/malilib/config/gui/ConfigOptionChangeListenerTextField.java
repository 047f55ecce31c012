// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField, written from DLC Manager's callers.
// While the text is edited, the reset button is enabled only if the text differs from the config's default.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IStringRepresentable;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;

public class ConfigOptionChangeListenerTextField implements ITextFieldListener<GuiTextFieldGeneric> {
    private final IStringRepresentable config;
    private final GuiTextFieldGeneric textField;
    private final ButtonBase buttonReset;

    public ConfigOptionChangeListenerTextField(IStringRepresentable config, GuiTextFieldGeneric textField,
            ButtonBase buttonReset) {
        this.config = config;
        this.textField = textField;
        this.buttonReset = buttonReset;
    }

    @Override
    public boolean onTextChange(GuiTextFieldGeneric field) {
        buttonReset.setEnabled(config.isModified(textField.method_1882()));
        return false;
    }
}
