/*
 * Gives GeckoLib the railgun's geometry file, the shared block texture and a cutout render type
 * with no back-face culling. It overrides setCustomAnimations only to call the base version, so
 * bones move only as the base model drives them.
 */
package com.seltanix.client.model;

import com.seltanix.block.RailgunBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class RailgunModel extends DefaultedBlockGeoModel<RailgunBlockEntity> {

    public RailgunModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "railgun"));
    }

    /**
     * Built once and handed out by getRenderType for every frame; its texture is the same one
     * getTextureResource returns.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(RailgunBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/railgun.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(RailgunBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(RailgunBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }

    @Override
    public void setCustomAnimations(RailgunBlockEntity animatable, long instanceId,
                                    AnimationState<RailgunBlockEntity> animationState) {
        // Any per-frame bone changes would go after this call, as in the other models here.
        super.setCustomAnimations(animatable, instanceId, animationState);
    }
}
