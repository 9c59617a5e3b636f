// Stand-in of the game's texture store: keeps each uploaded image by its location.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TextureManager {
    private final Map<String, NativeImage> textures = new ConcurrentHashMap<>();

    /**
     * An unregistered location gives null in this stub, unlike the game, which loads and registers
     * a texture for it.
     */
    public NativeImage getTexture(String location) { return textures.get(location); }
    public void register(String location, NativeImage image) { NativeImage old = textures.put(location, image); if (old != null && old != image) old.close(); }
    public void release(String location) { NativeImage old = textures.remove(location); if (old != null) old.close(); }
}
