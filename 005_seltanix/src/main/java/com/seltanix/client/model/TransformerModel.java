package com.seltanix.client.model;

import com.seltanix.block.TransformerBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * Transformer model: the same geo file as its block item, on the shared block texture. Its
 * {@code radiator} bone gets the renderer's glow pass.
 */
public class TransformerModel extends DefaultedBlockGeoModel<TransformerBlockEntity> {

    /**
     * The base name gives GeckoLib's defaulted paths. The model and texture are replaced by the
     * overrides below, so only the animation path still comes from this name.
     */
    public TransformerModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "transformer"));
    }

    /** One shared cutout render type without back-face culling. */
    private static final RenderType RENDER_TYPE =
            RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(TransformerBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/transformer.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TransformerBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    /**
     * Returns the cached type whatever texture is passed in. It is built once because the texture
     * never changes.
     */
    @Override
    public RenderType getRenderType(TransformerBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }
}
