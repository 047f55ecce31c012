// Stand-in for Minecraft's net.minecraft.client.toast.Toast (yarn name), written from DLC Manager's callers.
package net.minecraft;

public interface class_368 {
}
