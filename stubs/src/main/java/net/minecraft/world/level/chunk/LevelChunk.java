// Stand-in for Minecraft's LevelChunk: one 16x16 column of a level, seen through the level's maps.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.LinkedHashMap;
import java.util.Map;

public class LevelChunk {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blocks;
    private final Map<BlockPos, BlockEntity> blockEntities;

    public LevelChunk(ChunkPos pos, Map<BlockPos, BlockState> levelBlocks, Map<BlockPos, BlockEntity> levelBlockEntities) {
        this.pos = pos;
        // The snapshot is taken here, so later level changes don't show, unlike Minecraft's live
        // chunk.
        this.blocks = within(levelBlocks);
        this.blockEntities = within(levelBlockEntities);
    }

    private <V> Map<BlockPos, V> within(Map<BlockPos, V> all) {
        Map<BlockPos, V> out = new LinkedHashMap<>();
        all.forEach((at, value) -> {
            if (at.getX() >> 4 == pos.x() && at.getZ() >> 4 == pos.z()) {
                out.put(at, value);
            }
        });
        return out;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** The chunk's block entities by position (a copy). */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** The chunk's blocks other than air by position (a copy; stand-in plumbing for the mods that weigh blocks). */
    public Map<BlockPos, BlockState> getBlockStates() {
        return blocks;
    }
}
