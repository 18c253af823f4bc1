package com.seltanix.client.renderer;

import com.seltanix.block.TransformerBlockEntity;
import com.seltanix.client.model.TransformerModel;
import com.seltanix.client.util.GlowRamp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renders the Transformer's model and its emissive glow.
 *
 * <p>The glow is a second, UV-shifted render of the {@code radiator} bone through
 * {@code entityTranslucentEmissive}, at full brightness and with an alpha taken from the
 * {@link GlowRamp}.
 */
public class TransformerBlockEntityRenderer extends GeoBlockRenderer<TransformerBlockEntity>
{
    /** Packed lightmap: sky/block 15, so the glow is on in the dark. */
    private static final int FULL_BRIGHT = (15 << 4) | (15 << 20);

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    /** V offset from the radiator's base texture to its glow texture. */
    private static final float GLOW_V_SHIFT = (0.25f + 0.34375f) / 2f;

    private static final RenderType EMISSIVE = RenderType.entityTranslucentEmissive(TEXTURE);

    public TransformerBlockEntityRenderer(BlockEntityRendererProvider.Context context)
    {
        super(new TransformerModel());
    }

    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack)
    {
        // The extra 180-degree turn is applied before the facing rotation, so the model faces
        // opposite to its default orientation.
        poseStack.mulPose(Axis.YP.rotationDegrees(180));
        super.rotateBlock(facing, poseStack);
    }

    /**
     * The transformer's render-side glow brightness, advanced through {@link GlowRamp} toward
     * on while {@code lastExported > 0}. Stores the result in {@code be.clientGlow} and the
     * time in {@code be.glowLastTime}.
     */
    private float updateClientGlow(TransformerBlockEntity be, float partialTick)
    {
        if (be.getLevel() == null)
        {
            return be.clientGlow;
        }
        // Time includes partialTick so the glow ramp advances smoothly per frame. glowLastTime is
        // stored in the same units.
        float now = be.getLevel().getGameTime() + partialTick;
        be.clientGlow = GlowRamp.update(
                now,
                be.lastExported > 0L,
                GlowRamp.RATE_PER_SECOND,
                be.clientGlow,
                be.glowLastTime);
        be.glowLastTime = now;
        return be.clientGlow;
    }

    @Override
    public void renderRecursively(PoseStack poseStack, TransformerBlockEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor)
    {
        // A glow pass ends the main pass's batch, so each bone of the main pass takes its buffer afresh.
        if (renderType != EMISSIVE)
        {
            buffer = bufferSource.getBuffer(renderType);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
        // The base pass renders every bone. Only the radiator gets the extra glow pass after it.
        if (!bone.getName().equals("radiator"))
        {
            return;
        }

        float glow = updateClientGlow(animatable, partialTick);
        // Below this level the glow is invisible, so the second draw is skipped.
        if (glow <= 0.001f)
        {
            return;
        }
        // White vertex colour with the glow brightness as alpha, drawn at full-bright light.
        int color = ((int) (glow * 255f) << 24) | 0xFFFFFF;
        // Sampling is shifted by GLOW_V_SHIFT = 0.296875 in V so this pass reads the glow area of
        // the same texture.
        VertexConsumer glowBuffer = new UVShiftVertexConsumer(bufferSource.getBuffer(EMISSIVE), 0f, GLOW_V_SHIFT);
        // Re-rendering through EMISSIVE at FULL_BRIGHT keeps the glow lit whatever the surrounding
        // light.
        super.renderRecursively(poseStack, animatable, bone, EMISSIVE, bufferSource, glowBuffer, isReRender, partialTick, FULL_BRIGHT, packedOverlay, color);
    }
}
