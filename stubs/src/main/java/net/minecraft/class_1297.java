// Stand-in for Minecraft's net.minecraft.entity.Entity (yarn name), written from DLC Manager's callers.
package net.minecraft;

public abstract class class_1297 {
    /** The entity's operator level (0 for plain entities). */
    protected int permissionLevel() {
        return 0;
    }

    public boolean method_5687(int permissionLevel) {
        return permissionLevel() >= permissionLevel;
    }
}
