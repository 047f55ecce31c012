// Stand-in for Minecraft's net.minecraft.client.texture.NativeImage (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** An image read from a stream; only its size is kept. */
public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;

    private class_1011(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** read: decodes the image (PNG) from the stream. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        return new class_1011(image.getWidth(), image.getHeight());
    }

    /** getWidth */
    public int method_4307() {
        return width;
    }

    /** getHeight */
    public int method_4323() {
        return height;
    }

    /**
     * Closing does nothing in this stub, unlike Minecraft's NativeImage, which frees its native
     * pixel memory.
     */
    @Override
    public void close() {
    }
}
