// Stand-in for Minecraft's net.minecraft.nbt.NbtElement (yarn name), written from DLC Manager's callers: the type of
// every NBT value (here only class_2487 NbtCompound is a class of its own).
package net.minecraft;

public interface class_2520 {
}
