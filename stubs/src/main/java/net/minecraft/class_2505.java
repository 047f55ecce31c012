// Stand-in for Minecraft's net.minecraft.nbt.NbtSizeTracker (yarn name), written from DLC Manager's callers: the limits
// (uncompressed bytes, nesting depth) class_2507 NbtIo reads under.
package net.minecraft;

public class class_2505 {
    final long maxBytes;
    final int maxDepth;

    public class_2505(long maxBytes, int maxDepth) {
        this.maxBytes = maxBytes;
        this.maxDepth = maxDepth;
    }
}
