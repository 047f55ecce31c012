// Stand-in for Minecraft's net.minecraft.client.font.TextRenderer (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A fixed-width font: every character is {@link #CHAR_WIDTH} pixels wide, lines are 9 pixels high. */
public class class_327 {
    public static final int CHAR_WIDTH = 6;

    /** fontHeight */
    public final int field_2000 = 9;

    private final class_5225 handler = new class_5225(CHAR_WIDTH);

    public class_327() {
    }

    /** getWidth(String) */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** getWidth(StringVisitable) */
    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    /** getWidth(OrderedText) */
    public int method_30880(class_5481 text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** getTextHandler */
    public class_5225 method_27527() {
        return handler;
    }

    /** trimToWidth(String): the longest start of the text that fits. */
    public String method_1714(String text, int width) {
        int fit = Math.max(0, width) / CHAR_WIDTH;
        return text.codePointCount(0, text.length()) <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** trimToWidth(StringVisitable): the longest start of the text that fits, keeping the styles. */
    public class_5348 method_27523(class_5348 text, int width) {
        int[] left = {Math.max(0, width) / CHAR_WIDTH};
        class_5250 out = class_2561.method_43473();
        text.visit((style, piece) -> {
            int n = piece.codePointCount(0, piece.length());
            String kept = n <= left[0] ? piece : piece.substring(0, piece.offsetByCodePoints(0, left[0]));
            out.method_10852(class_2561.method_43470(kept).method_10862(style));
            left[0] -= Math.min(n, left[0]);
            return left[0] == 0 ? Optional.of(Boolean.TRUE) : Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    /**
     * wrapLines: splits the text into lines no wider than {@code width}: at each line break, then before the word
     * that would overflow (the space there is dropped), or inside a word longer than a whole line.
     */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_2583> styles = new ArrayList<>();
        List<Integer> chars = new ArrayList<>();
        text.visit((style, piece) -> {
            piece.codePoints().forEach(c -> {
                styles.add(style);
                chars.add(c);
            });
            return Optional.empty();
        }, class_2583.field_24360);

        int perLine = Math.max(1, width / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        int start = 0;
        while (true) {
            int end = start;
            while (end < chars.size() && chars.get(end) != '\n' && end - start < perLine) {
                end++;
            }
            int next = end;
            boolean lineBreak = end < chars.size() && chars.get(end) == '\n';
            if (lineBreak) {
                next = end + 1;
            } else if (end < chars.size()) {
                // Overflow: break at the last space of the line when there is one.
                for (int i = end; i > start; i--) {
                    if (chars.get(i) == ' ') {
                        end = i;
                        next = i + 1;
                        break;
                    }
                }
            }
            lines.add(line(styles.subList(start, end), chars.subList(start, end)));
            if (next >= chars.size() && !lineBreak) {
                return lines;
            }
            start = next;
        }
    }

    private static class_5481 line(List<class_2583> styles, List<Integer> chars) {
        return visitor -> {
            for (int i = 0; i < chars.size(); i++) {
                if (!visitor.accept(i, styles.get(i), chars.get(i))) {
                    return false;
                }
            }
            return true;
        };
    }
}
