// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayerEntity (yarn name), written from DLC Manager's callers.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    private final int clientPermissionLevel;

    /** Plumbing: the local player in the given world, with the operator level the server granted. */
    public class_746(class_638 world, GameProfile profile, int permissionLevel) {
        super(world, profile);
        this.clientPermissionLevel = permissionLevel;
    }

    @Override
    protected int permissionLevel() {
        return clientPermissionLevel;
    }
}
