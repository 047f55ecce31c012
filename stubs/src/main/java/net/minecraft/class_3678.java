// Stand-in for Minecraft's net.minecraft.client.WindowEventHandler (yarn name), written from DLC Manager's callers.
package net.minecraft;

public interface class_3678 {
}
