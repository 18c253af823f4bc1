/*
 * Gives GeckoLib the infused capacitor's geometry file, the shared block texture and one prebuilt
 * cutout render type without back-face culling; the model adds no custom animation of its own.
 */
package com.seltanix.client.model;

import com.seltanix.block.InfusedCapacitorBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class InfusedCapacitorModel extends DefaultedBlockGeoModel<InfusedCapacitorBlockEntity> {

    public InfusedCapacitorModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "infused_capacitor"));
    }

    /**
     * Built once at class load and returned by getRenderType for every frame whatever texture is
     * passed, so it must match getTextureResource.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(InfusedCapacitorBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/infused_capacitor.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(InfusedCapacitorBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(InfusedCapacitorBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }
}
