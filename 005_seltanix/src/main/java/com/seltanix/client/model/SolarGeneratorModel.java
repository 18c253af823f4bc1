/*
 * Gives GeckoLib the solar generator's geometry file, the shared block texture and a single
 * prebuilt cutout render type without back-face culling; no bones are moved or hidden by code
 * here.
 */
package com.seltanix.client.model;

import com.seltanix.block.SolarGeneratorBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class SolarGeneratorModel extends DefaultedBlockGeoModel<SolarGeneratorBlockEntity> {

    public SolarGeneratorModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "seltanix_solar_generator"));
    }

    /**
     * Built once at class load and returned by getRenderType for every frame whatever texture is
     * passed, so it must match getTextureResource.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(SolarGeneratorBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/seltanix_solar_generator.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SolarGeneratorBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(SolarGeneratorBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }
}
