// Stand-in for Minecraft's net.minecraft.util.StringIdentifiable (yarn name), written from DLC Manager's callers.
package net.minecraft;

public interface class_3542 {
    /** asString */
    String method_15434();
}
