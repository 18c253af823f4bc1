// Stand-in for Minecraft's BlockEntityRenderDispatcher: the renderer of each block entity type (made from the providers
// registered), drawing a block entity with the light of its position.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import java.util.HashMap;
import java.util.Map;

public class BlockEntityRenderDispatcher {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The renderer of the block entity's type, or null when none was registered. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityRenderer<T> getRenderer(T blockEntity) {
        BlockEntityRendererProvider<?> provider = PROVIDERS.get(blockEntity.getType());
        return provider == null ? null : (BlockEntityRenderer<T>) renderers.computeIfAbsent(blockEntity.getType(),
                t -> provider.create(new BlockEntityRendererProvider.Context()));
    }

    /** Draws the block entity at its own position (the pose stack is moved to the block) with the light there. */
    public <T extends BlockEntity> void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        BlockEntityRenderer<T> renderer = getRenderer(blockEntity);
        // No view-distance or shouldRender check, unlike the game's dispatcher.
        if (renderer != null) {
            poseStack.pushPose();
            poseStack.translate(blockEntity.getBlockPos().getX(), blockEntity.getBlockPos().getY(), blockEntity.getBlockPos().getZ());
            renderer.render(blockEntity, partialTick, poseStack, bufferSource,
                    LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos()), OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }
}
