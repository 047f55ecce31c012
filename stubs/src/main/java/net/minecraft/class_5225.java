// Stand-in for Minecraft's net.minecraft.client.font.TextHandler (yarn name), written from DLC Manager's callers.
package net.minecraft;

public class class_5225 {
    private final int charWidth;

    class_5225(int charWidth) {
        this.charWidth = charWidth;
    }

    /** getStyleAt: the style of the character under pixel {@code x} of the line, or null past its end. */
    public class_2583 method_30876(class_5481 text, int x) {
        class_2583[] found = {null};
        int[] left = {x};
        text.accept((index, style, codePoint) -> {
            left[0] -= charWidth;
            if (left[0] < 0) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
