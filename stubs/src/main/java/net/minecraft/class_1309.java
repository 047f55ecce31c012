// Stand-in for Minecraft's net.minecraft.entity.LivingEntity (yarn name), written from DLC Manager's callers.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
}
