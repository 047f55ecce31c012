// Stand-in for Minecraft's net.minecraft.client.gui.screen.narration.Narratable (yarn name), written from DLC Manager's callers.
package net.minecraft;

public interface class_6383 {
}
