package com.seltanix.client.renderer;

import com.seltanix.block.RailgunBlockEntity;
import com.seltanix.client.model.RailgunModel;
import com.seltanix.client.util.GlowRamp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renderer for {@link RailgunBlockEntity}.
 *
 * <ul>
 *   <li>{@link #getRenderBoundingBox} -- inflated by {@link #RENDER_BOUNDING_BOX_RADIUS} so the
 *       large model is not culled early.</li>
 *   <li>{@link #render} -- decays the fin heat, renders the model, then the fire beam.</li>
 *   <li>{@link #renderRecursively} -- draws the fin and radiator bones a second time into a
 *       translucent emissive buffer with a V-shifted texture, faded by the fin heat.</li>
 * </ul>
 */
public class RailgunBlockEntityRenderer extends GeoBlockRenderer<RailgunBlockEntity> {
    /** Amount the block's render bounding box is inflated by on every side. */
    private static final float RENDER_BOUNDING_BOX_RADIUS = 64.0f;

    private static final int FULL_BRIGHT = LightTexture.FULL_BRIGHT;
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "seltanix", "textures/block/fluxiteblock.png");

    /** V offset applied to the emissive pass's texture coordinates. */
    private static final float GLOW_V_SHIFT = 0.296875f;

    private static final String FINS_BONE = "fins";
    private static final String RADIATOR_BONE = "radiator";
    private static final String RADIATOR2_BONE = "radiator2";

    /** Built once so the render path allocates no {@link RenderType}. */
    private static final RenderType EMISSIVE = RenderType.entityTranslucentEmissive(TEXTURE);

    public RailgunBlockEntityRenderer() {
        super(new RailgunModel());
    }

    @Override
    public AABB getRenderBoundingBox(RailgunBlockEntity blockEntity) {
        // Extends 64 blocks past the block in every direction so the beam and large model are not
        // culled when the block itself is off-screen.
        return new AABB(blockEntity.getBlockPos()).inflate(RENDER_BOUNDING_BOX_RADIUS);
    }

    @Override
    public void render(RailgunBlockEntity animatable, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Heat decays before drawing so the fins use this frame's heat.
        decayHeat(animatable);
        super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        // The beam draws after the model with the same pose and buffers.
        RailgunFireBeamRenderer.render(animatable, partialTick, poseStack, bufferSource);
    }

    /** Client-side fin heat decay, driven by {@link GlowRamp} on the game time. */
    private static void decayHeat(RailgunBlockEntity be) {
        Level level = be.getLevel();
        if (level == null) {
            return;
        }
        // Only whole game ticks are used here, unlike the capacitor, so the decay changes in tick
        // steps.
        float now = (float) level.getGameTime();
        // False means the ramp only ever falls; heat increases come from elsewhere.
        be.finHeat = GlowRamp.update(now, false, RailgunBlockEntity.FIN_HEAT_DECAY_PER_SECOND, be.finHeat, be.lastHeatDecayTick);
        be.lastHeatDecayTick = now;
    }

    @Override
    public void renderRecursively(PoseStack poseStack, RailgunBlockEntity animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // A glow pass ends the main pass's batch, so each bone of the main pass takes its buffer afresh.
        if (renderType != EMISSIVE) {
            buffer = bufferSource.getBuffer(renderType);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, renderColor);

        String name = bone.getName();
        if (name.equals(FINS_BONE) || name.equals(RADIATOR_BONE) || name.equals(RADIATOR2_BONE)) {
            float heat = animatable.finHeat;
            // Heat at or below 0.005 draws no emissive pass.
            if (heat > 0.005f) {
                // Heat 1.0 gives alpha 255; values above 1 would overflow the alpha byte.
                int heatColor = ((int) (heat * 255.0f)) << 24 | 0x00FFFFFF;
                VertexConsumer shifted = new UVShiftVertexConsumer(
                        bufferSource.getBuffer(EMISSIVE), 0.0f, GLOW_V_SHIFT);
                super.renderRecursively(poseStack, animatable, bone, EMISSIVE, bufferSource,
                        shifted, isReRender, partialTick,
                        FULL_BRIGHT, packedOverlay, heatColor);
            }
        }
    }
}
