// Stand-in for the structure toolgun's PlotBlockTransform: where a paste put a blueprint's blocks.
package com.enxv.aeronauticsstructuretool.blueprint.geometry;

import com.enxv.aeronauticsstructuretool.blueprint.model.LoadedSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import java.util.ArrayList;
import java.util.List;

public record PlotBlockTransform(LoadedSubLevel loaded, List<BlockPos> positions) {
    /** The block entities now at the pasted positions. */
    public List<BlockEntity> findBlockEntities(ServerLevel level) {
        List<BlockEntity> found = new ArrayList<>();
        for (BlockPos pos : positions) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) found.add(blockEntity);
        }
        return found;
    }
}
