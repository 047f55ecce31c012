// Stand-in for Minecraft's net.minecraft.client.gui.DrawContext (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing; keeps, in order, the plain string of every text drawn into it and where it was drawn. */
public class class_332 {
    private final class_4587 matrices = new class_4587();
    private final List<DrawnText> drawn = new ArrayList<>();

    /** A text drawn, with its left and top edge in the screen's scaled coordinates. */
    public record DrawnText(String text, int x, int y) {
    }

    public class_332() {
    }

    /** The texts drawn so far, in order. */
    public List<String> drawnTexts() {
        return drawn.stream().map(DrawnText::text).toList();
    }

    /** The texts drawn so far with where they were drawn, in order. */
    public List<DrawnText> drawn() {
        return drawn;
    }

    private int record(class_327 textRenderer, String text, int x, int y) {
        if (text == null) {
            return 0;
        }
        int[] at = matrices.apply(x, y);
        drawn.add(new DrawnText(text, at[0], at[1]));
        return x + textRenderer.method_1727(text);
    }

    private static String plain(class_5481 text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** getMatrices */
    public class_4587 method_51448() {
        return matrices;
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /** enableScissor */
    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    /** disableScissor */
    public void method_44380() {
    }

    /** drawTexture */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    /** drawText(String): returns the x after the text. */
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        return record(textRenderer, text, x, y);
    }

    /** drawText(Text) */
    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return record(textRenderer, text == null ? null : text.getString(), x, y);
    }

    /** drawText(OrderedText) */
    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return record(textRenderer, text == null ? null : plain(text), x, y);
    }

    /** drawTextWithShadow(String) */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    /** drawTextWithShadow(Text) */
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_51439(textRenderer, text, x, y, color, true);
    }

    /** drawTextWithShadow(OrderedText) */
    public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        return method_51430(textRenderer, text, x, y, color, true);
    }

    /** drawCenteredTextWithShadow(String) */
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    /** drawCenteredTextWithShadow(Text) */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_51430(textRenderer, text.method_30937(), centerX - textRenderer.method_27525(text) / 2, y, color, true);
    }

    /** drawCenteredTextWithShadow(OrderedText) */
    public void method_35719(class_327 textRenderer, class_5481 text, int centerX, int y, int color) {
        method_51430(textRenderer, text, centerX - textRenderer.method_30880(text) / 2, y, color, true);
    }

    /** drawOrderedTooltip: each line is recorded like drawn text. */
    public void method_51447(class_327 textRenderer, List<? extends class_5481> text, int x, int y) {
        for (class_5481 line : text) {
            method_51430(textRenderer, line, x, y, 0xFFFFFF, true);
        }
    }
}
