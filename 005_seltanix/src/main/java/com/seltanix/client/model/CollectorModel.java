/*
 * Gives GeckoLib the collector's geometry file, the shared block texture and one cutout render
 * type with no back-face culling, built once, for the ReceiverBlockEntity it renders; no bones are
 * changed by code.
 */
package com.seltanix.client.model;

import com.seltanix.block.ReceiverBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class CollectorModel extends DefaultedBlockGeoModel<ReceiverBlockEntity> {

    public CollectorModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "collector"));
    }

    /**
     * Returned by getRenderType for every frame whatever texture it is passed.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(ReceiverBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/collector.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ReceiverBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(ReceiverBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }
}
