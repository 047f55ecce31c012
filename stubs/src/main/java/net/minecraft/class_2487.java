// Stand-in for Minecraft's net.minecraft.nbt.NbtCompound (yarn name), written from DLC Manager's callers: the named
// values of one compound tag, as class_2507 NbtIo reads and writes them.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 implements class_2520 {
    /**
     * Plumbing: name -> value; values are Byte, Short, Integer, Long, Float, Double, byte[], String,
     * class_2507.NbtList, class_2487, int[] or long[] (the NBT tag types 1..12).
     */
    final Map<String, Object> entries = new LinkedHashMap<>();

    public class_2487() {
    }
}
