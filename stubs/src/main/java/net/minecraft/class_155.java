// Stand-in for Minecraft's net.minecraft.SharedConstants (yarn name), written from DLC Manager's callers.
package net.minecraft;

public class class_155 {
    /**
     * Fixed here; Minecraft reports the running game's own version.
     */
    private static final class_6489 GAME_VERSION = () -> "1.21.1";

    private class_155() {
    }

    /** getGameVersion */
    public static class_6489 method_16673() {
        return GAME_VERSION;
    }
}
