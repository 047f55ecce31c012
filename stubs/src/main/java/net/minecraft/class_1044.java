// Stand-in for Minecraft's net.minecraft.client.texture.AbstractTexture (yarn name), written from DLC Manager's callers.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    @Override
    public void close() {
    }
}
