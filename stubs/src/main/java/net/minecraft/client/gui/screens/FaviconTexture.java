// Stand-in of the game's server icon texture: keeps the uploaded image in the texture manager.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.TextureManager;

public class FaviconTexture implements AutoCloseable {
    private final TextureManager textures;
    private final String location;

    private FaviconTexture(TextureManager textures, String location) { this.textures = textures; this.location = location; }
    public static FaviconTexture forServer(TextureManager textures, String server) { return new FaviconTexture(textures, "minecraft:servers/" + Integer.toHexString(server.hashCode()) + "/icon"); }
    public String textureLocation() { return location; }
    /**
     * There is no size check in this stub; the game's upload refuses an image that is not 64 by 64
     * pixels.
     */
    public void upload(NativeImage image) { textures.register(location, image); }
    @Override public void close() { textures.release(location); }
}
