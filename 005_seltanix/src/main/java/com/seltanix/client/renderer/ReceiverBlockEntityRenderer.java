package com.seltanix.client.renderer;

import com.seltanix.block.ReceiverBlockEntity;
import com.seltanix.client.ReceiverBeamSoundHandler;
import com.seltanix.client.model.CollectorModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renders the Receiver's GeckoLib model, lit by the light above the block, and drives its
 * beam sound from the render tick.
 */
public class ReceiverBlockEntityRenderer extends GeoBlockRenderer<ReceiverBlockEntity>
{
    public ReceiverBlockEntityRenderer(BlockEntityRendererProvider.Context context)
    {
        super(new CollectorModel());
    }

    @Override
    public void render(ReceiverBlockEntity animatable, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay)
    {
        // Beam sound is updated every rendered frame.
        ReceiverBeamSoundHandler.tick(animatable);
        Level level = animatable.getLevel();
        if (level != null)
        {
            // The light is sampled from the block above. The block's own cell is solid and would
            // render the model dark.
            packedLight = LevelRenderer.getLightColor(level, animatable.getBlockPos().above());
        }
        super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }
}
