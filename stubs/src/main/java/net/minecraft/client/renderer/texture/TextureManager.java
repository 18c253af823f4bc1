// Stand-in for Minecraft's TextureManager: the textures registered by id, and the textures found among the client's resources.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    /** The game's missing texture, drawn in place of one that is not there. */
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        textures.put(id, texture);
    }

    /** The texture drawn for the id: itself when registered or found among the client's resources, else MISSING. */
    public ResourceLocation shown(ResourceLocation id) {
        return textures.containsKey(id) || ResourceManager.ASSETS.getResource(id).isPresent() ? id : MISSING;
    }
}
