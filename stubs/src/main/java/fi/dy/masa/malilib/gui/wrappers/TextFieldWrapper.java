// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.wrappers.TextFieldWrapper, written from DLC Manager's callers.
// Pairs a text field with its listener: a click focuses the field under the pointer, keys and characters go to the
// focused field, and the listener hears of every change the user makes to the text.
package fi.dy.masa.malilib.gui.wrappers;

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;
import java.util.function.BooleanSupplier;

public class TextFieldWrapper<T extends GuiTextFieldGeneric> {
    private final T textField;
    private final ITextFieldListener<T> listener;

    public TextFieldWrapper(T textField, ITextFieldListener<T> listener) {
        this.textField = textField;
        this.listener = listener;
    }

    public T getTextField() {
        return textField;
    }

    public ITextFieldListener<T> getListener() {
        return listener;
    }

    public boolean isFocused() {
        return textField.method_25370();
    }

    public void setFocused(boolean focused) {
        textField.method_25365(focused);
    }

    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        boolean inside = textField.method_25405(mouseX, mouseY);
        setFocused(inside);
        if (inside) {
            notifyChange(() -> textField.method_25402(mouseX, mouseY, mouseButton));
        }
        return inside;
    }

    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        return isFocused() && notifyChange(() -> textField.method_25404(keyCode, scanCode, modifiers));
    }

    public boolean onCharTyped(char charIn, int modifiers) {
        return isFocused() && notifyChange(() -> textField.method_25400(charIn, modifiers));
    }

    private boolean notifyChange(BooleanSupplier action) {
        String before = textField.method_1882();
        boolean handled = action.getAsBoolean();
        if (listener != null && !before.equals(textField.method_1882())) {
            listener.onTextChange(textField);
        }
        return handled;
    }
}
