// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetConfigOptionBase, written from DLC Manager's callers.
// A config row: besides its buttons it may hold one text field, whose edits are pending until applied.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.wrappers.TextFieldWrapper;
import net.minecraft.class_332;

public abstract class WidgetConfigOptionBase<TYPE> extends WidgetListEntryBase<TYPE> {
    protected int maxTextfieldTextLength = 65535;
    private TextFieldWrapper<GuiTextFieldGeneric> textFieldWrapper;
    private String lastAppliedValue;

    public WidgetConfigOptionBase(int x, int y, int width, int height, WidgetListConfigOptionsBase<?, ?> parent,
            TYPE entry, int listIndex) {
        super(x, y, width, height, entry, listIndex);
    }

    protected void addTextField(GuiTextFieldGeneric field, ConfigOptionChangeListenerTextField listener) {
        textFieldWrapper = new TextFieldWrapper<>(field, listener);
        lastAppliedValue = field.method_1882();
    }

    /** The row's text field, or null. */
    public GuiTextFieldGeneric getTextField() {
        return textFieldWrapper != null ? textFieldWrapper.getTextField() : null;
    }

    public abstract boolean wasConfigModified();

    public boolean hasPendingModifications() {
        return textFieldWrapper != null && !textFieldWrapper.getTextField().method_1882().equals(lastAppliedValue);
    }

    public abstract void applyNewValueToConfig();

    /** Records the text field's current text as applied to the config. */
    protected void markTextApplied() {
        if (textFieldWrapper != null) {
            lastAppliedValue = textFieldWrapper.getTextField().method_1882();
        }
    }

    /** Focuses the text field when clicked, unfocuses it otherwise; true if the click landed on it. */
    public boolean onTextFieldClicked(int mouseX, int mouseY, int mouseButton) {
        return textFieldWrapper != null && textFieldWrapper.onMouseClicked(mouseX, mouseY, mouseButton);
    }

    @Override
    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        return (textFieldWrapper != null && textFieldWrapper.onKeyTyped(keyCode, scanCode, modifiers))
                || super.onKeyTyped(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean onCharTyped(char charIn, int modifiers) {
        return (textFieldWrapper != null && textFieldWrapper.onCharTyped(charIn, modifiers))
                || super.onCharTyped(charIn, modifiers);
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, class_332 ctx) {
        super.render(mouseX, mouseY, selected, ctx);
        if (textFieldWrapper != null) {
            textFieldWrapper.getTextField().method_25394(ctx, mouseX, mouseY, 0f);
        }
    }
}
