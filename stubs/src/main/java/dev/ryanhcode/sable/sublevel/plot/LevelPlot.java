// Stand-in for Sable's LevelPlot: the square of chunks, far out in the level, that holds one sub-level's blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LevelPlot {
    /** Plots are this many chunks wide, each side. */
    public static final int SIZE_CHUNKS = 4;
    private final SubLevel subLevel;
    private final ChunkPos min;

    public LevelPlot(SubLevel subLevel, ChunkPos min) {
        this.subLevel = subLevel;
        this.min = min;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public boolean contains(ChunkPos chunk) {
        return chunk.x() >= min.x() && chunk.x() < min.x() + SIZE_CHUNKS && chunk.z() >= min.z() && chunk.z() < min.z() + SIZE_CHUNKS;
    }

    /** The block in the middle of the plot, at height 64: where an assembled structure's origin goes. */
    public BlockPos getCenterBlock() {
        return new BlockPos(min.x() * 16 + SIZE_CHUNKS * 8, 64, min.z() * 16 + SIZE_CHUNKS * 8);
    }

    private List<LevelChunk> chunks() {
        Level level = subLevel.getLevel();
        List<LevelChunk> out = new ArrayList<>();
        for (int x = 0; x < SIZE_CHUNKS; x++) {
            for (int z = 0; z < SIZE_CHUNKS; z++) {
                out.add(level.getChunk(min.x() + x, min.z() + z));
            }
        }
        return out;
    }

    /** The blocks in the plot by position. */
    public Map<BlockPos, BlockState> getBlocks() {
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        chunks().forEach(chunk -> out.putAll(chunk.getBlockStates()));
        return out;
    }

    /** The block entities in the plot that act on the body each physics substep. */
    public List<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> out = new ArrayList<>();
        for (LevelChunk chunk : chunks()) {
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                if (be instanceof BlockEntitySubLevelActor actor && !be.isRemoved()) {
                    out.add(actor);
                }
            }
        }
        return out;
    }

    /** The contraptions moving on the sub-level: the level's contraption entities anchored in the plot. */
    public List<KinematicContraption> getContraptions() {
        List<KinematicContraption> out = new ArrayList<>();
        for (Entity entity : subLevel.getLevel().getEntities()) {
            if (entity instanceof KinematicContraption contraption && contains(new ChunkPos(entity.blockPosition()))) {
                out.add(contraption);
            }
        }
        return out;
    }
}
