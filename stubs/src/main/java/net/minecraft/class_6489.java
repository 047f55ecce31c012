// Stand-in for Minecraft's net.minecraft.GameVersion (yarn name), written from DLC Manager's callers.
package net.minecraft;

public interface class_6489 {
    /** getName */
    String method_48019();
}
