/*
 * Gives GeckoLib the capacitor block entity's geometry file, the shared block texture and a cutout
 * render type with no back-face culling; it adds no custom animation.
 */
package com.seltanix.client.model;

import com.seltanix.block.BaseCapacitorBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class CapacitorModel extends DefaultedBlockGeoModel<BaseCapacitorBlockEntity> {

    public CapacitorModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "capacitor"));
    }

    /**
     * Built once and returned for every render whatever texture is passed in, so the texture here
     * must stay the same as getTextureResource.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(BaseCapacitorBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/capacitor.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(BaseCapacitorBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(BaseCapacitorBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }
}
