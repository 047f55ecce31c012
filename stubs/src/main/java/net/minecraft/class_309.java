// Stand-in for Minecraft's net.minecraft.client.Keyboard (yarn name), written from DLC Manager's callers.
// The clipboard is kept in memory (there is no window system).
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    public void method_1455(String clipboard) {
        this.clipboard = clipboard == null ? "" : clipboard;
    }

    public String method_1460() {
        return clipboard;
    }
}
