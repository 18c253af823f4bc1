// Stand-in for Minecraft's DynamicTexture: a texture made from an image in memory, uploaded again when changed.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /**
     * Uploads nothing here.
     */
    public void upload() {
    }
}
