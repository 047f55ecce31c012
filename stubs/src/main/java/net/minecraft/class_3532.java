// Stand-in for Minecraft's net.minecraft.util.math.MathHelper (yarn name), written from DLC Manager's callers.
package net.minecraft;

public class class_3532 {
    private class_3532() {
    }

    /** clamp */
    public static int method_15340(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
