// Stand-in for Minecraft's net.minecraft.text.TextContent (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.Optional;

public interface class_7417 {
    /** Visits this content's own pieces (not the siblings of the text holding it). */
    <T> Optional<T> visit(class_5348.StyledVisitor<T> visitor, class_2583 style);
}
