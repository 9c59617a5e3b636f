// Stand-in of the game's image: decodes a PNG with ImageIO to know its size.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Keeps only width and height; the game's image holds pixels in native memory, which close frees.
 */
public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private boolean closed;

    private NativeImage(int width, int height) { this.width = width; this.height = height; }
    public static NativeImage read(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) throw new IOException("not an image");
        return new NativeImage(image.getWidth(), image.getHeight());
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean isClosed() { return closed; }
    @Override public void close() { closed = true; }
}
