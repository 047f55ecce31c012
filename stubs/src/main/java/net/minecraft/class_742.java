// Stand-in for Minecraft's net.minecraft.client.network.AbstractClientPlayerEntity (yarn name), written from DLC Manager's callers.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    public final class_638 clientWorld;

    protected class_742(class_638 world, GameProfile profile) {
        super(profile);
        this.clientWorld = world;
    }
}
