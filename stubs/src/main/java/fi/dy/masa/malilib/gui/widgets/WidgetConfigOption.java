// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetConfigOption, written from DLC Manager's callers.
// A config row: the option's name, then a widget by the config's kind (a toggle button for booleans, a slider for
// numbers set to use one, a text field otherwise) and a reset button, made through the three overridable hooks.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigBoolean;
import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigSlider;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.IStringRepresentable;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField;
import fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig;
import fi.dy.masa.malilib.config.gui.SliderCallbackDouble;
import fi.dy.masa.malilib.config.gui.SliderCallbackInteger;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.ConfigButtonBoolean;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;
import java.util.Objects;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class WidgetConfigOption extends WidgetConfigOptionBase<ConfigOptionWrapper> {
    private final ConfigOptionWrapper wrapper;
    private final String label;
    private final String initialStringValue;

    public WidgetConfigOption(int x, int y, int width, int height, int labelWidth, int configWidth,
            ConfigOptionWrapper wrapper, int listIndex, GuiConfigsBase host, WidgetListConfigOptionsBase<?, ?> parent) {
        super(x, y, width, height, parent, wrapper, listIndex);
        this.wrapper = wrapper;
        IConfigBase config = wrapper.getConfig();
        if (wrapper.getType() == ConfigOptionWrapper.Type.CONFIG && config != null) {
            this.label = config.getConfigGuiDisplayName();
            this.initialStringValue = config instanceof IStringRepresentable value ? value.getStringValue() : null;
            addConfigOption(x + labelWidth + 10, y, configWidth, config);
        } else {
            this.label = wrapper.getLabel();
            this.initialStringValue = null;
        }
    }

    private void addConfigOption(int x, int y, int configWidth, IConfigBase config) {
        int resetX = x + configWidth + 2;
        // Only three kinds are checked, unlike MaLiLib's row, which also builds dedicated buttons
        // for option lists, hotkeys and string lists; here any other IConfigValue gets a plain
        // text field.
        if (config instanceof IConfigBoolean bool) {
            addConfigButtonEntry(resetX, y, bool, new ConfigButtonBoolean(x, y, configWidth, 20, bool));
        } else if (config instanceof IConfigSlider slider && slider.shouldUseSlider()) {
            addConfigSliderEntry(x, y, resetX, configWidth, 20, slider);
        } else if (config instanceof IConfigValue value) {
            addConfigTextFieldEntry(x, y, resetX, configWidth, 20, value);
        }
    }

    protected void addConfigButtonEntry(int xReset, int yReset, IConfigResettable config, ButtonBase optionButton) {
        ButtonGeneric resetButton = createResetButton(xReset, yReset, config);
        addButton(optionButton, new ConfigOptionChangeListenerButton(config, resetButton, null));
        addButton(resetButton, new ConfigOptionListenerResetConfig(config,
                new ConfigOptionListenerResetConfig.ConfigResetterButton(optionButton), resetButton, null));
    }

    protected void addConfigTextFieldEntry(int x, int y, int resetX, int configWidth, int configHeight,
            IConfigValue config) {
        GuiTextFieldGeneric field = new GuiTextFieldGeneric(x, y + 1, configWidth - 4, configHeight - 3,
                class_310.method_1551().field_1772);
        field.method_1880(maxTextfieldTextLength);
        field.method_1852(config.getStringValue());
        ButtonGeneric resetButton = createResetButton(resetX, y, config);
        addTextField(field, new ConfigOptionChangeListenerTextField(config, field, resetButton));
        addButton(resetButton, new ConfigOptionListenerResetConfig(config,
                new ConfigOptionListenerResetConfig.ConfigResetterTextField(config, field), resetButton, null));
    }

    protected void addConfigSliderEntry(int x, int y, int resetX, int configWidth, int configHeight,
            IConfigSlider config) {
        ButtonGeneric resetButton = createResetButton(resetX, y, config);
        ISliderCallback callback;
        if (config instanceof IConfigDouble value) {
            callback = new SliderCallbackDouble(value, resetButton);
        } else if (config instanceof IConfigInteger value) {
            callback = new SliderCallbackInteger(value, resetButton);
        } else {
            return;
        }
        addWidget(new WidgetSlider(x, y, configWidth, configHeight, callback));
        addButton(resetButton, new ConfigOptionListenerResetConfig(config, null, resetButton, null));
    }

    private ButtonGeneric createResetButton(int x, int y, IConfigResettable config) {
        // The label is fixed here, while MaLiLib's reset button takes a translated caption.
        ButtonGeneric button = new ButtonGeneric(x, y, getStringWidth("Reset") + 10, 20, "Reset");
        button.setEnabled(config.isModified());
        return button;
    }

    @Override
    public boolean wasConfigModified() {
        return wrapper.getConfig() instanceof IStringRepresentable value
                && !Objects.equals(initialStringValue, value.getStringValue());
    }

    @Override
    public void applyNewValueToConfig() {
        GuiTextFieldGeneric field = getTextField();
        if (field != null && wrapper.getConfig() instanceof IStringRepresentable value) {
            value.setValueFromString(field.method_1882());
        }
        markTextApplied();
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, class_332 ctx) {
        // Only the name is drawn; MaLiLib's row also shows the config's comment as hover text over
        // the label.
        drawString(x, y + 7, 0xFFFFFFFF, label, ctx);
        super.render(mouseX, mouseY, selected, ctx);
    }
}
