package com.seltanix.client.renderer;

import com.seltanix.block.SeltanixLampBlockEntity;
import com.seltanix.client.model.SeltanixLampModel;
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
 * Renderer for {@link SeltanixLampBlockEntity}. The {@code bb_main} bone is drawn a second time
 * into a translucent emissive buffer at full brightness, so the lamp always glows.
 */
public class SeltanixLampBlockEntityRenderer extends GeoBlockRenderer<SeltanixLampBlockEntity> {
    private static final int FULL_BRIGHT = LightTexture.FULL_BRIGHT;
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "seltanix", "textures/block/fluxiteblock.png");
    private static final String GLOW_BONE = "bb_main";

    /** Built once so the render path allocates no {@link RenderType}. */
    private static final RenderType EMISSIVE = RenderType.entityTranslucentEmissive(TEXTURE);

    public SeltanixLampBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(new SeltanixLampModel());
    }

    /** Renders each bone normally; {@code bb_main} additionally gets a full-bright emissive pass. */
    @Override
    public void renderRecursively(PoseStack poseStack, SeltanixLampBlockEntity animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // The normal pass runs first for every bone so the emissive layer draws on top of it.
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, renderColor);

        // Only the named bone glows; every other bone gets just the normal pass.
        if (!bone.getName().equals(GLOW_BONE)) {
            return;
        }

        // Opaque white leaves texture colours unchanged at full alpha.
        int glowColor = 0xFFFFFFFF;
        // Full-bright light makes the glow independent of world light.
        super.renderRecursively(poseStack, animatable, bone, EMISSIVE, bufferSource,
                bufferSource.getBuffer(EMISSIVE), isReRender, partialTick,
                FULL_BRIGHT, packedOverlay, glowColor);
    }
}
