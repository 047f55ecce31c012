// Stand-in for Minecraft's net.minecraft.client.gui.widget.TextFieldWidget (yarn name), written from DLC Manager's callers.
// field_2102 (cursor) and field_2108 (maximum length) keep the game's names: the project looks them up by reflection.
// Every cursor move goes through method_1875 (setSelectionStart), which the project overrides.
package net.minecraft;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Keeps, filters and truncates text and tracks a cursor and a selection end much as the game's
 * text field does. Its key handling and drawing, noted below, do less than the game's.
 */
public class class_342 extends class_339 implements class_4068 {
    private final class_327 textRenderer;
    private String text = "";
    private int field_2108 = 32;
    private int field_2102;
    private int field_2101;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = Objects::nonNull;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    private void onChanged(String newText) {
        if (changedListener != null) {
            changedListener.accept(newText);
        }
    }

    public void method_1852(String text) {
        if (!textPredicate.test(text)) {
            return;
        }
        this.text = text.length() > field_2108 ? text.substring(0, field_2108) : text;
        setCursor(this.text.length(), false);
        onChanged(this.text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.field_2108 = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged(text);
        }
    }

    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    public void method_1875(int cursor) {
        this.field_2102 = Math.max(0, Math.min(cursor, text.length()));
    }

    private void setCursor(int cursor, boolean keepSelection) {
        method_1875(cursor);
        if (!keepSelection) {
            field_2101 = field_2102;
        }
    }

    /** The selected text (between cursor and selection end). */
    private String selectedText() {
        int start = clampIndex(Math.min(field_2102, field_2101));
        int end = clampIndex(Math.max(field_2102, field_2101));
        return text.substring(start, end);
    }

    private int clampIndex(int index) {
        return Math.max(0, Math.min(index, text.length()));
    }

    /** Replaces the selection with the given text, within the maximum length, if the predicate accepts the result. */
    private void write(String insert) {
        int start = clampIndex(Math.min(field_2102, field_2101));
        int end = clampIndex(Math.max(field_2102, field_2101));
        int room = field_2108 - text.length() + (end - start);
        if (room <= 0) {
            return;
        }
        StringBuilder clean = new StringBuilder();
        insert.codePoints().filter(c -> c != '§' && c >= ' ' && c != 127).forEach(clean::appendCodePoint);
        String added = clean.length() > room ? clean.substring(0, room) : clean.toString();
        String result = new StringBuilder(text).replace(start, end, added).toString();
        if (textPredicate.test(result)) {
            text = result;
            setCursor(start + added.length(), false);
            onChanged(text);
        }
    }

    /** Deletes the selection, or the character before (offset -1) / after (offset 1) the cursor. */
    private void erase(int offset) {
        if (field_2101 != field_2102) {
            write("");
            return;
        }
        int cursor = clampIndex(field_2102);
        int other = clampIndex(cursor + offset);
        int start = Math.min(cursor, other);
        int end = Math.max(cursor, other);
        if (start == end) {
            return;
        }
        String result = new StringBuilder(text).delete(start, end).toString();
        if (textPredicate.test(result)) {
            text = result;
            setCursor(start, false);
            onChanged(text);
        }
    }

    private boolean isActive() {
        return field_22764 && method_25370();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!isActive()) {
            return false;
        }
        if (chr != '§' && chr >= ' ' && chr != 127) {
            write(Character.toString(chr));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!isActive()) {
            return false;
        }
        boolean shift = (modifiers & 1) != 0;
        boolean control = (modifiers & 2) != 0;
        class_309 keyboard = class_310.method_1551().field_1774;
        if (control && keyCode == 65) {
            setCursor(text.length(), false);
            field_2101 = 0;
            return true;
        }
        if (control && keyCode == 67) {
            keyboard.method_1455(selectedText());
            return true;
        }
        if (control && keyCode == 86) {
            write(keyboard.method_1460());
            return true;
        }
        if (control && keyCode == 88) {
            keyboard.method_1455(selectedText());
            write("");
            return true;
        }
        switch (keyCode) {
            // Backspace and Delete remove one character even with Control held. The game's field
            // removes a whole word when Control is down.
            case 259 -> erase(-1);
            case 261 -> erase(1);
            // The arrows move one character even with Control held. The game's field jumps to the
            // next or previous word when Control is down.
            case 262 -> setCursor(field_2102 + 1, shift);
            case 263 -> setCursor(field_2102 - 1, shift);
            case 268 -> setCursor(0, shift);
            case 269 -> setCursor(text.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor at the character under the pointer. */
    @Override
    public void method_25348(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - method_46426() - 4;
        int index = 0;
        while (index < text.length() && textRenderer.method_1727(text.substring(0, index + 1)) <= offset) {
            index++;
        }
        setCursor(index, false);
    }

    /** Draws nothing but the text (the draw context records it). */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws the whole text and nothing else. The game's field also draws its border, the
        // blinking cursor and the selection highlight, and shows only the part of the text that
        // fits its width.
        context.method_51433(textRenderer, text, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, 0xE0E0E0, true);
    }
}
