// Stand-in for Minecraft's net.minecraft.text.OrderedText (yarn name), written from DLC Manager's callers.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = visitor -> true;

    /** Hands every character with its style to the visitor; false when the visitor stopped early. */
    boolean accept(class_5224 visitor);
}
