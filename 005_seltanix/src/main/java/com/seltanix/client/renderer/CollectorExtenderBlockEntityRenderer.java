package com.seltanix.client.renderer;

import com.seltanix.block.CollectorExtenderBlockEntity;
import com.seltanix.client.model.CollectorExtenderModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renders the collector extender's model (straight or corner, chosen by the model), lit by the
 * light above the block, as the receiver is: the block's own cell is solid and would draw it dark.
 */
public class CollectorExtenderBlockEntityRenderer extends GeoBlockRenderer<CollectorExtenderBlockEntity> {

    public CollectorExtenderBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(new CollectorExtenderModel());
    }

    @Override
    public void render(CollectorExtenderBlockEntity animatable, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (animatable.getLevel() != null) {
            // Takes the light of the cell above, because this block's own cell is solid and reads
            // dark. Without a level, the light passed in is kept.
            packedLight = LevelRenderer.getLightColor(animatable.getLevel(), animatable.getBlockPos().above());
        }
        super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }
}
