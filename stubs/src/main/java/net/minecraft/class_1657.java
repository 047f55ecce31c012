// Stand-in for Minecraft's net.minecraft.entity.player.PlayerEntity (yarn name), written from DLC Manager's callers.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile gameProfile;

    protected class_1657(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public GameProfile method_7334() {
        return gameProfile;
    }
}
