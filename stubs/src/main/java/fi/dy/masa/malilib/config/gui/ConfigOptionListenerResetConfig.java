// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig, written from DLC Manager's callers.
// Resets the config to its default, updates the reset button, and makes the option's widget show the default.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IStringRepresentable;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import net.minecraft.class_342;

public class ConfigOptionListenerResetConfig implements IButtonActionListener {
    private final IConfigResettable config;
    private final ConfigResetterBase reset;
    private final ButtonGeneric buttonReset;
    private final ButtonPressDirtyListenerSimple dirtyListener;

    public ConfigOptionListenerResetConfig(IConfigResettable config, ConfigResetterBase reset,
            ButtonGeneric buttonReset, ButtonPressDirtyListenerSimple dirtyListener) {
        this.config = config;
        this.reset = reset;
        this.buttonReset = buttonReset;
        this.dirtyListener = dirtyListener;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        config.resetToDefault();
        buttonReset.setEnabled(config.isModified());
        if (reset != null) {
            reset.resetConfigOption();
        }
        if (dirtyListener != null) {
            dirtyListener.actionPerformedWithButton(button, mouseButton);
        }
    }

    public abstract static class ConfigResetterBase {
        public abstract void resetConfigOption();
    }

    public static class ConfigResetterButton extends ConfigResetterBase {
        private final ButtonBase button;

        public ConfigResetterButton(ButtonBase button) {
            this.button = button;
        }

        @Override
        public void resetConfigOption() {
            button.updateDisplayString();
        }
    }

    public static class ConfigResetterTextField extends ConfigResetterBase {
        private final IStringRepresentable config;
        private final class_342 textField;

        public ConfigResetterTextField(IStringRepresentable config, class_342 textField) {
            this.config = config;
            this.textField = textField;
        }

        @Override
        public void resetConfigOption() {
            textField.method_1852(config.getStringValue());
        }
    }
}
