package ace.flight.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Tells a real block removal apart from a chunk unload inside BlockEntity.setRemoved. When a
 * block is broken or replaced the chunk already holds the new state by the time its block entity
 * is removed; when the chunk unloads the block is still there.
 */
public final class BlockEntityRemovalUtil {
    private BlockEntityRemovalUtil() {
    }

    /**
     * True only when the level is there, the position is loaded, and the block at it is no longer
     * the block entity's own block. An unloaded position is never treated as a removal, and the
     * check never loads a chunk.
     */
    public static boolean isBlockBeingRemoved(BlockEntity blockEntity) {
        if (blockEntity == null) return false;
        Level level = blockEntity.getLevel();
        if (level == null) return false;
        BlockPos pos = blockEntity.getBlockPos();
        // Checked first so that getBlockState below never has to load the chunk while it is
        // unloading.
        if (!level.isLoaded(pos)) return false;
        // Blocks are compared, not states, so a property change on the same block does not count
        // as a removal.
        return !level.getBlockState(pos).is(blockEntity.getBlockState().getBlock());
    }
}
