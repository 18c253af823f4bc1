/*
 * Gives GeckoLib the lamp's geometry file, the shared block texture and a single prebuilt cutout
 * render type without back-face culling; the model changes no bones itself.
 */
package com.seltanix.client.model;

import com.seltanix.block.SeltanixLampBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class SeltanixLampModel extends DefaultedBlockGeoModel<SeltanixLampBlockEntity> {

    public SeltanixLampModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "seltanix_lamp"));
    }

    /**
     * Built once and returned by getRenderType for every frame whatever texture it is passed, so
     * its texture must stay the same as getTextureResource.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(SeltanixLampBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/seltanix_lamp.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SeltanixLampBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(SeltanixLampBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }
}
