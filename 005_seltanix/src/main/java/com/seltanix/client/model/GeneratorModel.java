/*
 * Animates the generator's four piston bones on the client. While isBurning is true, each piston's
 * Y position follows a squared half-sine over a 20-tick cycle, with the pistons offset by a
 * quarter cycle. Otherwise all four rest at 0. Geometry, texture and a translucent render type
 * come from fixed paths.
 */
package com.seltanix.client.model;

import com.seltanix.block.GeneratorBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/** Pumps the generator's four pistons while it burns. */
public class GeneratorModel extends DefaultedBlockGeoModel<GeneratorBlockEntity> {

    /** Piston stroke depth in pixels, and one up-down cycle in ticks. */
    private static final float STROKE_PX = 3.0F;
    /**
     * Ticks per cycle: 20, so one full stroke each second at the standard 20 ticks per second.
     */
    private static final float CYCLE_TICKS = 20.0F;

    public GeneratorModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "seltanix_generator"));
    }

    private static final RenderType RENDER_TYPE =
            RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public void setCustomAnimations(GeneratorBlockEntity animatable, long instanceId,
                                    AnimationState<GeneratorBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        // Pistons rest flat while the generator is not burning.
        final float stroke = animatable.isBurning() ? STROKE_PX : 0.0F;
        // Only reached with stroke 0; all four pistons are set to height 0 before returning.
        if (stroke <= 0.0F) {
            for (int i = 1; i <= 4; i++) {
                getBone("piston_" + i).ifPresent(b -> b.setPosY(0.0F));
            }
            return;
        }
        // The four pistons run a quarter-cycle apart.
        final float t = (float) (animationState.getAnimationTick() + animationState.getPartialTick());
        // Partial tick is added to the animation tick so motion stays smooth between ticks.
        final float phase = t / CYCLE_TICKS;
        for (int i = 1; i <= 4; i++) {
            // The remainder keeps the sine argument in [0, π), so p is never negative. Example:
            // phase 0.25 gives piston 1 sin(π/4)≈0.707 and p²=0.5, so posY -1.5; piston 2 gets
            // sin(π/2)=1 and -3; piston 4 wraps to 0 and sits at rest.
            final float p = (float) Math.sin((phase + (i - 1) * 0.25F) % 1.0F * Math.PI);
            getBone("piston_" + i).ifPresent(b -> b.setPosY(-stroke * p * p));
        }
    }

    @Override
    public ResourceLocation getModelResource(GeneratorBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/seltanix_generator.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(GeneratorBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(GeneratorBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }
}
