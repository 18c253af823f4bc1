package com.seltanix.client.renderer;

import com.seltanix.client.model.InfusionBridgeModel;
import com.seltanix.compat.draconicevolution.InfusionBridgeBlock;
import com.seltanix.compat.draconicevolution.InfusionBridgeBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.joml.Quaternionf;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renderer for {@link InfusionBridgeBlockEntity}. Lights the model from the block above and
 * rotates it according to the block's attach face and base direction.
 */
public class InfusionBridgeBlockEntityRenderer extends GeoBlockRenderer<InfusionBridgeBlockEntity> {
    private BlockState renderState;

    public InfusionBridgeBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(new InfusionBridgeModel());
    }

    @Override
    public void render(InfusionBridgeBlockEntity animatable, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Level level = animatable.getLevel();
        if (level != null) {
            // Sample the light one block above the block entity.
            packedLight = LevelRenderer.getLightColor(level, animatable.getBlockPos().above());
        }
        super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    @Override
    protected Direction getFacing(InfusionBridgeBlockEntity animatable) {
        // Remember the block state so rotateBlock can read its mount properties.
        renderState = animatable.getBlockState();
        return super.getFacing(animatable);
    }

    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // Before any getFacing call there is no state, so the model is left unrotated.
        if (renderState == null) {
            return;
        }
        Quaternionf mount = InfusionBridgeBlock.mountRotation(facing,
                renderState.getValue(InfusionBridgeBlock.ATTACH_FACE),
                renderState.getValue(InfusionBridgeBlock.BASE));
        // Rotate around the block centre.
        poseStack.translate(0.0, 0.5, 0.0);
        poseStack.mulPose(mount);
        // Undoes the centring translate so later transforms start from the block origin again.
        poseStack.translate(0.0, -0.5, 0.0);
    }
}
