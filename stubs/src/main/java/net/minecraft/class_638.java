// Stand-in for Minecraft's net.minecraft.client.world.ClientWorld (yarn name), written from DLC Manager's callers.
package net.minecraft;

public class class_638 {
    /** Plumbing: the world the launcher joined (a save name or a server address). */
    public final String name;

    public class_638(String name) {
        this.name = name;
    }
}
