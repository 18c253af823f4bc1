package com.seltanix.block;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Sends a block entity's update packet to the clients tracking it. The packet itself comes from
 * the block entity's getUpdatePacket and getUpdateTag.
 */
public final class BlockEntitySync {

    private BlockEntitySync() {}

    /**
     * Does nothing without a level or on the client, so it is safe to call while a block entity is
     * still being loaded.
     */
    public static void syncToClients(BlockEntity be) {
        // getLevel is null until the block entity is attached to a level, e.g. while it is still
        // loading.
        Level level = be.getLevel();
        if (level == null || level.isClientSide) return;
        // Same old and new state: only the block entity data is resent, the block is unchanged.
        level.sendBlockUpdated(be.getBlockPos(), be.getBlockState(), be.getBlockState(), Block.UPDATE_CLIENTS);
    }
}
