// Stand-in for Minecraft's EntityModelSet: bakes entity model layers; the stand-in knows the player's (a head, a body,
// two arms, narrower for the slim layer, and two legs, each one box).
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        if (layer != ModelLayers.PLAYER && layer != ModelLayers.PLAYER_SLIM) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        float arm = layer == ModelLayers.PLAYER_SLIM ? 3 : 4;
        // Six parts only; the game's player also has hat, jacket, sleeves, pants.
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(-4, -8, -4, 8, 8, 8));
        parts.put("body", part(-4, 0, -2, 8, 12, 4));
        parts.put("right_arm", part(-4 - arm, 0, -2, arm, 12, 4));
        parts.put("left_arm", part(4, 0, -2, arm, 12, 4));
        parts.put("right_leg", part(-4, 12, -2, 4, 12, 4));
        parts.put("left_leg", part(0, 12, -2, 4, 12, 4));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
        return new ModelPart(List.<float[]>of(new float[]{x, y, z, sizeX, sizeY, sizeZ}), Map.of());
    }
}
