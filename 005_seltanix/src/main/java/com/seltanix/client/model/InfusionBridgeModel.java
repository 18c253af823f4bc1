/*
 * Gives GeckoLib the infusion bridge's geometry file, the shared block texture and one prebuilt
 * translucent render type; no bones are changed by code, so only the base model's animation moves
 * it.
 */
package com.seltanix.client.model;

import com.seltanix.compat.draconicevolution.InfusionBridgeBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class InfusionBridgeModel extends DefaultedBlockGeoModel<InfusionBridgeBlockEntity> {

    public InfusionBridgeModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "infusion_bridge"));
    }

    /**
     * Translucent, unlike the cutout capacitors; returned for every frame whatever texture
     * getRenderType is passed.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(InfusionBridgeBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/infusion_bridge.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(InfusionBridgeBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(InfusionBridgeBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }
}
