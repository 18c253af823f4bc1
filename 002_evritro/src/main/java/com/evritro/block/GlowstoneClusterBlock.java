package com.evritro.block;

import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Custom cluster block that uses Glowstone material.
 * Extends AmethystClusterBlock for all cluster behavior.
 */
public class GlowstoneClusterBlock extends AmethystClusterBlock {
    /**
     * Height and xyOffset pass straight to AmethystClusterBlock, which uses them to size the
     * cluster's hitbox.
     */
    public GlowstoneClusterBlock(int height, int xyOffset, BlockBehaviour.Properties properties) {
        super(height, xyOffset, properties);
    }
}
