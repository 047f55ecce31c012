// Stand-in for Minecraft's net.minecraft.server.command.AbstractServerCommandSource (yarn name), written from DLC Manager's callers.
package net.minecraft;

public interface class_8839<T extends class_8839<T>> {
    /** hasPermissionLevel */
    boolean method_9259(int level);
}
