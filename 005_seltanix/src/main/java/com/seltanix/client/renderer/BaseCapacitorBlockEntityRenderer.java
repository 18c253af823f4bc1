/*
 * Each frame, render advances the glow value stored on the block entity and then lets the GeckoLib
 * pipeline draw its bones. renderRecursively draws every bone normally. For matching bones, it
 * draws the bone a second time into the emissive buffer, through a vertex consumer that shifts the
 * texture's V coordinate. The glow state lives in the block entity's clientGlow and glowLastTime
 * fields, so it carries over between frames.
 */
package com.seltanix.client.renderer;

import com.seltanix.block.BaseCapacitorBlockEntity;
import com.seltanix.client.model.CapacitorModel;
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
 * Renderer for {@link BaseCapacitorBlockEntity}. The glow ramps up while the capacitor is active
 * (its receiver is charging) and down otherwise; bones named {@code fins*} get a full-bright
 * emissive pass through the glow region of the texture, with the glow as alpha.
 */
public class BaseCapacitorBlockEntityRenderer extends GeoBlockRenderer<BaseCapacitorBlockEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "seltanix", "textures/block/fluxiteblock.png");
    /**
     * Offset added to each vertex's V coordinate in the glow pass, so the same texture file
     * supplies the glow artwork.
     */
    private static final float GLOW_V_SHIFT = 0.296875f;
    /**
     * A single shared instance: renderRecursively tells the glow pass apart by comparing against
     * this exact object.
     */
    private static final RenderType EMISSIVE = RenderType.entityTranslucentEmissive(TEXTURE);

    public BaseCapacitorBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(new CapacitorModel());
    }

    @Override
    public void render(BaseCapacitorBlockEntity animatable, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (animatable.getLevel() != null) {
            // The time is in ticks plus the partial tick, and the previous value is passed in so
            // the ramp can measure elapsed time. With no level, the glow keeps its last value.
            float now = animatable.getLevel().getGameTime() + partialTick;
            animatable.clientGlow = GlowRamp.update(now, animatable.isActive(), GlowRamp.RATE_PER_SECOND,
                    animatable.clientGlow, animatable.glowLastTime);
            animatable.glowLastTime = now;
        }
        super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, BaseCapacitorBlockEntity animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // A glow pass ends the main pass's batch, so each bone of the main pass takes its buffer afresh.
        if (renderType != EMISSIVE) {
            // This is skipped in the glow pass, so its child bones keep drawing into the
            // UV-shifted consumer.
            buffer = bufferSource.getBuffer(renderType);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, renderColor);
        // Glow values at or below 0.001 skip the second pass entirely.
        if (!bone.getName().startsWith("fins") || animatable.clientGlow <= 0.001F) {
            return;
        }
        // For example, a glow of 0.5 gives (int) 127.5 = 127, so the colour is 0x7FFFFFFF: white
        // at about half alpha.
        int glowColor = ((int) (animatable.clientGlow * 255.0F)) << 24 | 0x00FFFFFF;
        VertexConsumer shifted = new UVShiftVertexConsumer(bufferSource.getBuffer(EMISSIVE), 0.0F, GLOW_V_SHIFT);
        // Full-bright light keeps the glow from dimming with world lighting.
        super.renderRecursively(poseStack, animatable, bone, EMISSIVE, bufferSource, shifted, isReRender,
                partialTick, LightTexture.FULL_BRIGHT, packedOverlay, glowColor);
    }
}
