package com.seltanix.client.renderer;

import com.seltanix.block.SeltanixAssemblerBlock;
import com.seltanix.block.SeltanixAssemblerBlockEntity;
import com.seltanix.client.model.AssemblerModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renders the assembler's model. While the block is RUNNING the fan turns one revolution per
 * {@link #TICKS_PER_TURN} ticks of game time: the renderer writes the fraction of the turn to
 * {@code clientSweepFrac}, which the model reads; a stopped assembler keeps its fan where it was.
 */
public class SeltanixAssemblerBlockEntityRenderer extends GeoBlockRenderer<SeltanixAssemblerBlockEntity> {
    private static final float TICKS_PER_TURN = 40.0F;

    public SeltanixAssemblerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(new AssemblerModel());
    }

    @Override
    public void render(SeltanixAssemblerBlockEntity animatable, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = animatable.getBlockState();
        // hasProperty guards getValue, which throws for a state without RUNNING. While stopped,
        // clientSweepFrac keeps its last value, so the fan holds still.
        if (animatable.getLevel() != null && state.hasProperty(SeltanixAssemblerBlock.RUNNING)
                && state.getValue(SeltanixAssemblerBlock.RUNNING)) {
            float now = animatable.getLevel().getGameTime() + partialTick;
            // Adding the partial tick gives smooth motion between ticks. For example, now = 130.5
            // gives 130.5 / 40 = 3.2625, which is 0.2625 of a turn.
            animatable.clientSweepFrac = (now / TICKS_PER_TURN) % 1.0F;
        }
        super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }
}
