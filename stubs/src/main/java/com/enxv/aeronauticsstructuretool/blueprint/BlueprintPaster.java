// Stand-in for the structure toolgun's blueprint save and paste: a sub-level's blocks and block entity data kept by
// blueprint id, and pasted as a new sub-level.
package com.enxv.aeronauticsstructuretool.blueprint;

import com.enxv.aeronauticsstructuretool.blueprint.compat.BlockEntityCompatibilityPipeline;
import com.enxv.aeronauticsstructuretool.blueprint.geometry.FlexibleBlockPosCodec;
import com.enxv.aeronauticsstructuretool.blueprint.geometry.LoadedSubLevelCoordinates;
import com.enxv.aeronauticsstructuretool.blueprint.geometry.PlotBlockTransform;
import com.enxv.aeronauticsstructuretool.blueprint.model.CapturePlan;
import com.enxv.aeronauticsstructuretool.blueprint.model.CapturedSubLevel;
import com.enxv.aeronauticsstructuretool.blueprint.model.LoadedSubLevel;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Blueprints are held only in memory, in a static concurrent map keyed by a random id. capture
 * stores each plot block by its offset from the plot's centre block, and saves block entity data
 * with that offset under pos. paste allocates a sub-level at the target and places every block
 * first, so that block entities exist before each saved tag is loaded at its mapped position.
 */
public final class BlueprintPaster {
    private static final Map<UUID, CapturedSubLevel> BLUEPRINTS = new ConcurrentHashMap<>();

    private BlueprintPaster() {
    }

    /** Saves the sub-level's blocks, and its block entities' data with their positions from its plot's centre. */
    public static CapturedSubLevel capture(ServerLevel level, ServerSubLevel body) {
        CapturePlan plan = new CapturePlan(UUID.randomUUID(), body.getPlot().getCenterBlock());
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ListTag blockEntities = new ListTag();
        body.getPlot().getBlocks().forEach((pos, state) -> {
            BlockPos saved = pos.subtract(plan.origin());
            blocks.put(saved, state);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                CompoundTag tag = blockEntity.saveWithoutMetadata(level.registryAccess());
                FlexibleBlockPosCodec.write(tag, "pos", saved, FlexibleBlockPosCodec.Encoding.NBT_BLOCK_POS);
                blockEntities.add(tag);
            }
        });
        CompoundTag plot = new CompoundTag();
        plot.put("block_entities", blockEntities);
        CapturedSubLevel captured = new CapturedSubLevel(plan.blueprintId(), blocks, plot);
        BLUEPRINTS.put(captured.blueprintId(), captured);
        return captured;
    }

    /** Pastes the blueprint as a new sub-level whose centre shows at the position; returns where its blocks went. */
    public static PlotBlockTransform paste(ServerLevel level, UUID blueprintId, BlockPos at) {
        CapturedSubLevel blueprint = BLUEPRINTS.get(blueprintId);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        LoadedSubLevel loaded = new LoadedSubLevel(blueprintId, container.allocateNewSubLevel(new Vector3d(at.getX(), at.getY(), at.getZ())));
        List<BlockPos> placed = new ArrayList<>();
        blueprint.blocks().forEach((saved, state) -> {
            BlockPos pos = LoadedSubLevelCoordinates.toGlobalBlockPos(loaded, saved);
            level.setBlock(pos, state, Block.UPDATE_ALL);
            placed.add(pos);
        });
        BlockEntityCompatibilityPipeline.forEachBlockEntity(blueprint.plot(), tag -> {
            BlockPos pos = LoadedSubLevelCoordinates.toGlobalBlockPos(loaded, FlexibleBlockPosCodec.readRequired(tag, "pos", "paste"));
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) blockEntity.loadCustomOnly(tag, level.registryAccess());
        });
        return new PlotBlockTransform(loaded, placed);
    }
}
