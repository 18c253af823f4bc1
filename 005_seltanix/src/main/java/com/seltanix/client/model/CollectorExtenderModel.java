/*
 * Renders the collector extender from one geometry that holds both a straight and a corner set of
 * bones. Each frame, setCustomAnimations reads the CORNER property from the block state and shows
 * exactly one set, hiding the other. Geometry, texture and a cutout render type with no back-face
 * culling come from fixed paths.
 */
package com.seltanix.client.model;

import com.seltanix.block.CollectorExtenderBlock;
import com.seltanix.block.CollectorExtenderBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * Switches between the straight collector extender model and the
 * dedicated corner variant based on the block's CORNER blockstate property.
 */
public class CollectorExtenderModel extends DefaultedBlockGeoModel<CollectorExtenderBlockEntity> {

    /** Straight-variant geometry: hidden when the extender is a corner. */
    private static final String[] STRAIGHT_BONES = {
            "collector extender s-w", "connectors", "outer ring", "middle ring", "inner ring"
    };
    /** Corner-variant geometry: hidden when the extender is straight. */
    private static final String[] CORNER_BONES = {
            "collector extender w", "connectors2", "outer_ring2", "middle_ring2", "inner_ring2"
    };

    public CollectorExtenderModel() {
        // The overrides below return fixed paths in place of those the base class would derive
        // from this name; lookups not overridden here still come from it.
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "collector_extender"));
    }

    /**
     * Shared by every extender; getRenderType ignores its texture argument and returns this.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(CollectorExtenderBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/collector_extender.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CollectorExtenderBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(CollectorExtenderBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }

    @Override
    public void setCustomAnimations(CollectorExtenderBlockEntity animatable, long instanceId,
                                    AnimationState<CollectorExtenderBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        // Read without a hasProperty check, so the block state must carry CORNER.
        boolean corner = animatable.getBlockState().getValue(CollectorExtenderBlock.CORNER);
        // With corner true these bones are hidden and the loop below shows the corner bones; with
        // corner false the reverse, so both sets are never shown together.
        for (String name : STRAIGHT_BONES) {
            getBone(name).ifPresent(bone -> bone.setHidden(corner));
        }
        for (String name : CORNER_BONES) {
            getBone(name).ifPresent(bone -> bone.setHidden(!corner));
        }
    }
}
