// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image in memory, read from PNG data; there is no native buffer here. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** read: decodes a PNG stream; data that is no image throws */
    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Bad PNG image");
        }
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "NativeImage[" + width + "x" + height + "]";
    }
}
