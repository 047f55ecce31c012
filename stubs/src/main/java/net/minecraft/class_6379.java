// Stand-in for Minecraft's net.minecraft.client.gui.Selectable (yarn name), written from DLC Manager's callers.
package net.minecraft;

public interface class_6379 extends class_6383 {
}
