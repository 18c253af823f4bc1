// Stand-in for Minecraft's ServerLevel: the server's level, ticked on demand: block entity tickers, random ticks, entities.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class ServerLevel extends Level {
    /** Vanilla picks this many random positions per 16x16x16 section each tick. */
    public static final int RANDOM_TICK_SPEED = 3;
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ServerPlayer p) {
                out.add(p);
            }
        }
        return out;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Each block is random-ticked with the chance that one of a section's random picks lands on it.
        int randomTickSpeed = getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        for (Map.Entry<BlockPos, BlockState> e : new ArrayList<>(blocks.entrySet())) {
            BlockState state = e.getValue();
            if (state.isRandomlyTicking() && random.nextInt(4096) < randomTickSpeed && getBlockState(e.getKey()) == state) {
                state.randomTick(this, e.getKey(), random);
            }
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (!be.isRemoved() && be.getBlockState().getBlock() instanceof EntityBlock block) {
                tickBlockEntity(block, be);
            }
        }
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isRemoved()) {
                entities.remove(entity);
            } else {
                entity.tick();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(), (BlockEntityType<T>) be.getType());
        if (ticker != null) {
            ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
    }
}
