// Stand-in for the structure toolgun's CapturedSubLevel: a saved sub-level: its blueprint id, blocks by saved position
// and the plot tag with its block entities' data.
package com.enxv.aeronauticsstructuretool.blueprint.model;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Map;
import java.util.UUID;

public record CapturedSubLevel(UUID blueprintId, Map<BlockPos, BlockState> blocks, CompoundTag plot) {
}
