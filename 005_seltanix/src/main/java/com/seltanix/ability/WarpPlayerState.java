package com.seltanix.ability;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player Warp state. Holds the bookmarked position and dimension.
 */
public class WarpPlayerState {
    /** Bookmarked warp destination, or null if not set. */
    @Nullable public BlockPos savedPos = null;
    /** Dimension of the bookmarked destination. */
    @Nullable public ResourceKey<Level> savedDimension = null;
}
