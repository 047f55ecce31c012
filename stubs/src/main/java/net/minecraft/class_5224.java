// Stand-in for Minecraft's net.minecraft.text.CharacterVisitor (yarn name), written from DLC Manager's callers.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    /** Called for each character; returning false stops the walk. */
    boolean accept(int index, class_2583 style, int codePoint);
}
