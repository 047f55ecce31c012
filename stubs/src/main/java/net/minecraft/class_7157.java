// Stand-in for Minecraft's net.minecraft.command.CommandRegistryAccess (yarn name), written from DLC Manager's callers:
// only a parameter type of the command registration callbacks (the launcher passes null).
package net.minecraft;

public interface class_7157 {
}
