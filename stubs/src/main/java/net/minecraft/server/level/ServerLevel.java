// Stand-in for Minecraft's ServerLevel: the server's level, ticked on demand: block entity tickers, random ticks, entities.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class ServerLevel extends Level {
    /** Vanilla picks this many random positions per 16x16x16 section each tick. */
    public static final int RANDOM_TICK_SPEED = 3;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    /** Block ticks asked for, by position: the game time they are due. */
    private final Map<BlockPos, Long> scheduledTicks = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage();
    }

    /** A block set with UPDATE_CLIENTS reaches the client's level too (see sendBlockUpdated). */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        boolean changed = super.setBlock(pos, state, flags);
        if (changed && (flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, state, state, flags);
        }
        return changed;
    }

    /**
     * Sends the block at pos to the client (the host's, whose level is this dimension): the client's level gets the
     * same block state, and its copy of the block entity reads the update packet's tag when the block entity sends one.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        ClientLevel client = Minecraft.getInstance().level;
        if (client == null || client.dimension() != dimension()) {
            return;
        }
        client.setBlock(pos, getBlockState(pos), Block.UPDATE_KNOWN_SHAPE);
        BlockEntity blockEntity = getBlockEntity(pos);
        BlockEntity copy = client.getBlockEntity(pos);
        if (blockEntity != null && copy != null && blockEntity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
            copy.handleUpdateTag(packet.getTag(), HolderLookup.Provider.BUILT_IN);
        }
    }

    /** A sound at a point: the host's client plays it when its player is within hearing (16 blocks, farther when louder). */
    @Override
    public void playSound(net.minecraft.world.entity.player.Player except, double x, double y, double z,
                          net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        Minecraft client = Minecraft.getInstance();
        double range = 16.0 * Math.max(1.0f, volume);
        for (ServerPlayer p : players()) {
            if (p != except && p.distanceToSqr(x, y, z) <= range * range && client.player != null
                    && client.player.getUUID().equals(p.getUUID())) {
                client.getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(sound, source, volume, pitch,
                        random, x, y, z));
            }
        }
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Sets the time of day; the client (whose level is this dimension) is sent it too. */
    public void setDayTime(long time) {
        dayTime = time;
        ClientLevel client = Minecraft.getInstance().level;
        if (client != null && client.dimension() == dimension()) {
            client.setDayTime(time);
        }
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) {
            if (e.getUUID().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** Asks for the block at pos to be ticked after the delay (in ticks). */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // The block argument is not kept, so whatever state is at the position when due gets
        // ticked; the game ticks only if that block is still there.
        scheduledTicks.putIfAbsent(pos.immutable(), gameTime + delay);
    }

    /** Shows the particles to the players within 32 blocks (only the host's client draws); returns how many saw them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        int seen = 0;
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(x, y, z) <= 32 * 32) {
                seen++;
                Minecraft client = Minecraft.getInstance();
                if (client.player != null && client.player.getUUID().equals(p.getUUID())) {
                    // A count of 0 draws nothing here, whereas the game then draws one particle
                    // moving along the offsets scaled by speed.
                    for (int i = 0; i < count; i++) {
                        client.level.addParticle(particle, x + random.nextGaussian() * xDist, y + random.nextGaussian() * yDist,
                                z + random.nextGaussian() * zDist, random.nextGaussian() * speed, random.nextGaussian() * speed,
                                random.nextGaussian() * speed);
                    }
                }
            }
        }
        return seen;
    }

    @Override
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
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        // Day time advances every tick here whatever doDaylightCycle says, whereas the game stops
        // it while that rule is off.
        dayTime++;
        for (Map.Entry<BlockPos, Long> due : new ArrayList<>(scheduledTicks.entrySet())) {
            if (due.getValue() <= gameTime) {
                scheduledTicks.remove(due.getKey());
                getBlockState(due.getKey()).tick(this, due.getKey(), random);
            }
        }
        // Each block is random-ticked with the chance that one of a section's random picks lands on it.
        int randomTickSpeed = getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        for (Map.Entry<BlockPos, BlockState> e : new ArrayList<>(blocks.entrySet())) {
            BlockState state = e.getValue();
            if (state.isRandomlyTicking() && random.nextInt(4096) < randomTickSpeed && getBlockState(e.getKey()) == state) {
                state.randomTick(this, e.getKey(), random);
            }
        }
        // Block entities tick before entities here, whereas the game ticks entities first and
        // block entities after.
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
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(), (BlockEntityType<T>) be.getType());
        if (ticker != null) {
            ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
    }
}
