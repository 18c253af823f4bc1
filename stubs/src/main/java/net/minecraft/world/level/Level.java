// Stand-in for Minecraft's Level: a map of block states, block entities and entities, with block updates.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    /** The time of day in ticks: 0 sunrise, 6000 noon, 12000 sunset, 18000 midnight (counting on past one day). */
    protected long dayTime;
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Where the sun is in its daily turn: 0 overhead (noon), 0.25 setting, 0.5 midnight, 0.75 rising. */
    /** How hard it rains (0..1); the stand-in has no weather. */
    public float getRainLevel(float partialTick) {
        return 0;
    }

    public float getTimeOfDay(float partialTick) {
        // Linear here; vanilla eases this with a cosine curve, so values between the quarter marks
        // differ. At 6000 ticks both give 0.
        double turn = dayTime / 24000.0 - 0.25;
        return (float) (turn - Math.floor(turn));
    }

    /** How much darker the sky is than full day light: none while the sun is up, 11 at night. */
    public int getSkyDarken() {
        float time = getTimeOfDay(1.0f);
        // A step here; vanilla ramps it from 0 to 11 through dusk and dawn.
        return time < 0.25f || time > 0.75f ? 0 : 11;
    }

    public boolean isDay() {
        return dimensionType().hasSkyLight() && getSkyDarken() < 4;
    }

    /** The overworld has a sky; the other dimensions have none. */
    public DimensionType dimensionType() {
        return new DimensionType(dimension == OVERWORLD);
    }

    /** Whether nothing but air is above the position. */
    public boolean canSeeSky(BlockPos pos) {
        for (BlockPos at : blocks.keySet()) {
            // Any stored block above counts, glass too; vanilla goes by full sky light, which
            // glass lets through.
            if (at.getX() == pos.getX() && at.getZ() == pos.getZ() && at.getY() >= pos.getY()) {
                return false;
            }
        }
        return true;
    }

    /** Sky light is full under open sky and none under a block (it does not spread); block light is the block's own. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? (dimensionType().hasSkyLight() && canSeeSky(pos) ? 15 : 0) : getLightEmission(pos);
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RecipeManager getRecipeManager() {
        return ServerLifecycleHooks.getCurrentServer().getRecipeManager();
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    /** A sound at a point, heard by players near it but the given one; the server level plays none itself. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** A sound at the middle of a block. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** The first block whose collision shape the ray meets, or a miss at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        BlockHitResult nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos pos = e.getKey();
            for (AABB box : e.getValue().getCollisionShape(this, pos, CollisionContext.empty()).toAabbs()) {
                Optional<Vec3> hit = box.move(pos.getX(), pos.getY(), pos.getZ()).clip(from, to);
                if (hit.isPresent() && hit.get().distanceToSqr(from) < nearestDist) {
                    nearestDist = hit.get().distanceToSqr(from);
                    // The face comes from the ray's reverse direction, not from the face the box
                    // was hit on as in vanilla.
                    nearest = new BlockHitResult(hit.get(), Direction.getNearest(from.subtract(to)), pos, false);
                }
            }
        }
        return nearest != null ? nearest : BlockHitResult.miss(to, Direction.getNearest(from.subtract(to)), BlockPos.containing(to));
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id) {
                return e;
            }
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities(null, box, x -> type.isInstance(x))) {
            if (filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // No build height check here; vanilla refuses positions outside the build height.
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (!isClientSide) {
            old.onRemove(this, pos, state, false);
        } else if (old.hasBlockEntity() && !state.is(old.getBlock())) {
            removeBlockEntity(pos);
        }
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || !be.getType().isValid(state)) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) {
                    setBlockEntity(be);
                }
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, false);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, pos);
                if (updated != neighbor) {
                    if (updated.isAir()) {
                        // Always drops here; vanilla skips the drops when the flags suppress them.
                        destroyBlock(neighborPos, true);
                    } else {
                        // No depth limit on these updates, unlike vanilla's limit of 512.
                        setBlock(neighborPos, updated, flags & ~Block.UPDATE_NEIGHBORS);
                    }
                }
            }
        }
        return true;
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            getBlockState(neighborPos).handleNeighborChanged(this, neighborPos, block, pos, false);
        }
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Any source becomes water here, lava too, and a flowing fluid leaves air; vanilla puts
        // back the fluid's own block.
        return setBlock(pos, getFluidState(pos).isSource() ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        BlockEntity blockEntity = getBlockEntity(pos);
        if (dropBlock) {
            Block.dropResources(state, this, pos, blockEntity, null, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return removeBlock(pos, false);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.setRemoved();
        }
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** A particle effect at a point; the server shows none (the client level keeps them). */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    /** What the block at pos offers for the capability on that side (context), or null. */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(java.util.UUID uuid) {
        for (Player p : players()) {
            if (p.getUUID().equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    /** The nearest player within the distance of the point (any distance when negative), or null; with excludeCreative, creative players don't count. */
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean excludeCreative) {
        Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : players()) {
            double d = p.distanceToSqr(new Vec3(x, y, z));
            // Spectators count here; vanilla always skips them.
            if (d <= best && !(excludeCreative && p.isCreative())) {
                nearest = p;
                best = d;
            }
        }
        return nearest;
    }

    /** The lowest block layer of the level. */
    public int getMinBuildHeight() {
        return -64;
    }

    /** One above the highest block layer of the level. */
    public int getMaxBuildHeight() {
        return 320;
    }

    /** The redstone signal the block at pos sends in the direction. */
    public int getSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    /** Whether no entity stands in the way of the state's collision shape at pos. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        for (AABB box : state.getCollisionShape(this, pos, context).toAabbs()) {
            AABB at = box.move(pos.getX(), pos.getY(), pos.getZ());
            for (Entity e : entities) {
                // Every live entity blocks here, dropped items too; vanilla counts only entities
                // that block building.
                if (!e.isRemoved() && e.getBoundingBox().intersects(at)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The registries this level's data is saved with. */
    public net.minecraft.core.HolderLookup.Provider registryAccess() {
        return net.minecraft.core.HolderLookup.Provider.BUILT_IN;
    }

    /** The height of the sea surface. */
    public int getSeaLevel() {
        return 63;
    }

    /** Every chunk is there in the stand-in's level. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    /** The chunk column at the chunk coordinates. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        return new net.minecraft.world.level.chunk.LevelChunk(new ChunkPos(chunkX, chunkZ), blocks, blockEntities);
    }

    public boolean isLoaded(BlockPos pos) {
        return true;
    }
}
