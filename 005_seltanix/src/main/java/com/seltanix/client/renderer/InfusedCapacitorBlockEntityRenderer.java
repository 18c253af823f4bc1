/*
 * Draws the capacitor's GeckoLib model and then draws chosen bones again through a translucent
 * emissive render type at full brightness, so that they glow. On each frame, render advances the
 * block entity's clientGlow through GlowRamp and records the time in glowLastTime.
 * renderRecursively then reads clientGlow as the alpha of the fins' glow pass and as the
 * floor-limited alpha of the rim's glow pass.
 */
package com.seltanix.client.renderer;

import com.seltanix.block.InfusedCapacitorBlockEntity;
import com.seltanix.client.model.InfusedCapacitorModel;
import com.seltanix.client.util.GlowRamp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renderer for {@link InfusedCapacitorBlockEntity}. Bones named {@code fins*} get an emissive
 * pass with a V-shifted texture, faded by the block entity's client glow ramp; the
 * {@code emmisive} bone gets an emissive pass that never drops below {@link #ALWAYS_GLOW_MIN}.
 */
public class InfusedCapacitorBlockEntityRenderer extends GeoBlockRenderer<InfusedCapacitorBlockEntity> {
    private static final int FULL_BRIGHT = LightTexture.FULL_BRIGHT;
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "seltanix", "textures/block/fluxiteblock.png");
    /**
     * Passed as the V shift to the wrapper around the fins' glow buffer, so the glow pass samples
     * the same texture at shifted V coordinates.
     */
    private static final float GLOW_V_SHIFT = 0.296875f;
    /** Minimum glow alpha for the always-lit rim bone. */
    private static final float ALWAYS_GLOW_MIN = 0.35f;

    /**
     * One shared instance, because renderRecursively compares render types by identity to tell a
     * glow pass from the main pass.
     */
    private static final RenderType EMISSIVE = RenderType.entityTranslucentEmissive(TEXTURE);

    public InfusedCapacitorBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(new InfusedCapacitorModel());
    }

    @Override
    public void render(InfusedCapacitorBlockEntity animatable, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Without a level there is no game time, so the glow keeps its last value and the model
        // still renders.
        if (animatable.getLevel() != null) {
            // Time in ticks plus the frame fraction, so the ramp moves between ticks too; for
            // example, game time 1200 with partialTick 0.25 gives 1200.25.
            float now = animatable.getLevel().getGameTime() + partialTick;
            // Receives the previous glow and the time of the previous update, so each frame
            // continues from where the last one left off.
            animatable.clientGlow = GlowRamp.update(now, animatable.isActive(), GlowRamp.RATE_PER_SECOND,
                    animatable.clientGlow, animatable.glowLastTime);
            // Stored after the update so that the next frame measures from this frame.
            animatable.glowLastTime = now;
        }
        // The glow must be updated before this call, because renderRecursively reads clientGlow
        // while the model is drawn.
        super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, InfusedCapacitorBlockEntity animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // A glow pass ends the main pass's batch, so each bone of the main pass takes its buffer afresh.
        if (renderType != EMISSIVE) {
            // During a glow pass the passed buffer is kept instead, so the UV-shifted wrapper also
            // reaches child bones.
            buffer = bufferSource.getBuffer(renderType);
        }
        // Main draw of this bone; the glow passes below are drawn over the same geometry
        // afterwards.
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, renderColor);

        String name = bone.getName();
        // Prefix match, so every bone whose name begins with fins glows.
        boolean fins = name.startsWith("fins");
        boolean rim = name.equals("emmisive");
        if (!fins && !rim) {
            return;
        }
        if (fins) {
            float glow = animatable.clientGlow;
            // Skips passes that would be invisible; glow 0.001 gives alpha (int)0.255 = 0.
            if (glow <= 0.001F) {
                return;
            }
            // Alpha goes in the top byte with white RGB; glow 0.5 gives (int)127.5 = 127, so the
            // colour is 0x7FFFFFFF.
            int glowColor = ((int) (glow * 255.0F)) << 24 | 0x00FFFFFF;
            VertexConsumer shifted = new UVShiftVertexConsumer(bufferSource.getBuffer(EMISSIVE), 0.0F, GLOW_V_SHIFT);
            // FULL_BRIGHT replaces the world light, so the glow does not dim in the dark.
            super.renderRecursively(poseStack, animatable, bone, EMISSIVE, bufferSource,
                    shifted, isReRender, partialTick,
                    FULL_BRIGHT, packedOverlay, glowColor);
        } else {
            // The rim always glows, at least at ALWAYS_GLOW_MIN.
            float glow = Math.max(animatable.clientGlow, ALWAYS_GLOW_MIN);
            // With no glow the floor gives (int)(0.35*255) = 89, so the alpha is 0x59.
            int glowColor = ((int) (glow * 255.0F)) << 24 | 0x00FFFFFF;
            // No UV shift here, so the rim glows with its own texture region.
            super.renderRecursively(poseStack, animatable, bone, EMISSIVE, bufferSource,
                    bufferSource.getBuffer(EMISSIVE), isReRender, partialTick,
                    FULL_BRIGHT, packedOverlay, glowColor);
        }
    }
}
