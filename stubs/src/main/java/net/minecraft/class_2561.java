// Stand-in for Minecraft's net.minecraft.text.Text (yarn name), written from DLC Manager's callers.
package net.minecraft;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public interface class_2561 extends Message, class_5348 {
    /** getStyle */
    class_2583 method_10866();

    /** getContent */
    class_7417 method_10851();

    /** getSiblings */
    List<class_2561> method_10855();

    @Override
    default String getString() {
        return class_5348.super.getString();
    }

    @Override
    default <T> Optional<T> visit(class_5348.StyledVisitor<T> visitor, class_2583 style) {
        class_2583 own = method_10866().method_27702(style);
        Optional<T> result = method_10851().visit(visitor, own);
        for (class_2561 sibling : method_10855()) {
            if (result.isPresent()) {
                break;
            }
            result = sibling.visit(visitor, own);
        }
        return result;
    }

    /** copy: same content, style and siblings, in a new mutable text. */
    default class_5250 method_27661() {
        return new class_5250(method_10851(), new ArrayList<>(method_10855()), method_10866());
    }

    /** asOrderedText */
    default class_5481 method_30937() {
        // Section-sign formatting codes stay plain characters here; Minecraft applies them as
        // styles.
        return visitor -> {
            int[] index = {0};
            return visit((style, piece) -> {
                for (int i = 0; i < piece.length(); ) {
                    int codePoint = piece.codePointAt(i);
                    if (!visitor.accept(index[0], style, codePoint)) {
                        return Optional.of(Boolean.FALSE);
                    }
                    int n = Character.charCount(codePoint);
                    i += n;
                    index[0] += n;
                }
                return Optional.<Boolean>empty();
            }, class_2583.field_24360).isEmpty();
        };
    }

    /** literal */
    static class_5250 method_43470(String string) {
        return class_5250.method_43477(new class_8828.class_2585(string));
    }

    /** translatable */
    static class_5250 method_43471(String key) {
        return class_5250.method_43477(new class_2588(key, new Object[0]));
    }

    /** translatable with arguments */
    static class_5250 method_43469(String key, Object... args) {
        return class_5250.method_43477(new class_2588(key, args));
    }

    /** empty */
    static class_5250 method_43473() {
        return method_43470("");
    }
}
