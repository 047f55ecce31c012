// Stand-in for Minecraft's net.minecraft.client.texture.NativeImageBackedTexture (yarn name), written from DLC Manager's callers.
package net.minecraft;

/** A texture that owns its image and closes it with itself. */
public class class_1043 extends class_1044 {
    private final class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    /** getImage */
    public class_1011 method_4525() {
        return image;
    }

    @Override
    public void close() {
        image.close();
    }
}
