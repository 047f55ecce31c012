// Stand-in for Minecraft's net.minecraft.text.PlainTextContent (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.Optional;

public interface class_8828 extends class_7417 {
    /** Literal text content. */
    record class_2585(String string) implements class_8828 {
        @Override
        public <T> Optional<T> visit(class_5348.StyledVisitor<T> visitor, class_2583 style) {
            return visitor.accept(style, string);
        }
    }
}
