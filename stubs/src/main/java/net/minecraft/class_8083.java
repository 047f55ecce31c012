// Stand-in for Minecraft's net.minecraft.client.gui.navigation.Navigable (yarn name), written from DLC Manager's callers.
package net.minecraft;

public interface class_8083 {
}
