// Stand-in for Minecraft's net.minecraft.text.StringVisitable (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    /** Receives the styled pieces of a text in order; a non-empty result stops the visit. */
    @FunctionalInterface
    interface StyledVisitor<T> {
        Optional<T> accept(class_2583 style, String piece);
    }

    /** Visits every piece of this text with its effective style (own style over {@code style}). */
    <T> Optional<T> visit(StyledVisitor<T> visitor, class_2583 style);

    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, piece) -> {
            out.append(piece);
            return Optional.empty();
        }, class_2583.field_24360);
        return out.toString();
    }
}
