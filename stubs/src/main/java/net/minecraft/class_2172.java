// Stand-in for Minecraft's net.minecraft.command.CommandSource (yarn name), written from DLC Manager's callers.
package net.minecraft;

public interface class_2172 {
    /** hasPermissionLevel */
    boolean method_9259(int level);
}
