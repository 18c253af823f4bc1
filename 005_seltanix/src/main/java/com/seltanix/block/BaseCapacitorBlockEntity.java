package com.seltanix.block;

import com.seltanix.energy.IEnergyStorageLong;
import com.seltanix.item.StorageUpgradeItem;
import com.seltanix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A capacitor stores no energy itself; its FE figures are those of the Seltanix Receiver reached
 * through connected blocks, and it refuses all input and extraction.
 */
public class BaseCapacitorBlockEntity extends BlockEntity implements IEnergyStorage, IEnergyStorageLong, GeoBlockEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Base internal storage of the capacitor in FE (100 million). Upgrade items add to this. */
    public static final long BASE_CAPACITY = 100_000_000L;

    /**
     * One slot that accepts only storage upgrade items; any change marks the block entity for
     * saving.
     */
    public final ItemStackHandler upgradeHandler = new ItemStackHandler(1) {
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return stack.getItem() instanceof StorageUpgradeItem;
        }
        @Override protected void onContentsChanged(int slot) { setChanged(); }
    };

    /** Returns the total storage bonus FE granted by the installed upgrade, or 0 if none. */
    public long getUpgradeBonus() {
        net.minecraft.world.item.ItemStack stack = upgradeHandler.getStackInSlot(0);
        if (stack.getItem() instanceof com.seltanix.item.StorageUpgradeItem upgrade) {
            // The bonus scales with both tier and stack count, so a larger stack of the same tier
            // adds more storage.
            return com.seltanix.data.UpgradeTiers.storageForStack(upgrade.getTier(), stack.getCount());
        }
        return 0L;
    }

    /** Returns the effective storage capacity (base + upgrade bonus). */
    public long getCapacity() { return BASE_CAPACITY + getUpgradeBonus(); }

    /** Client-side glow value. */
    public float clientGlow = 0f;

    /** Last timestamp seen when updating the glow, used to compute elapsed frame time. */
    public float glowLastTime = Float.NaN;

    // Per-tick cache.
    private boolean cachedActive;
    /**
     * -1 never equals a real game tick, so the first call always computes the value.
     */
    private int cachedActiveTick = -1;
    private ReceiverBlockEntity cachedCollector;
    private long cachedCollectorTick = -1L;

    /** The Seltanix Receiver connected to this Capacitor via neighbouring blocks, or {@code null}. Cached per game tick. */
    private ReceiverBlockEntity collector() {
        // Before the block entity has a level there is nothing to search, so it reports no
        // receiver.
        if (level == null) return null;
        long game = level.getGameTime();
        // The search runs at most once per game tick, however many energy queries arrive in that
        // tick.
        if (game != cachedCollectorTick) {
            cachedCollectorTick = game;
            cachedCollector = findConnectedCollector();
        }
        return cachedCollector;
    }

    /**
     * BFS through any combination of adjacent Capacitors and Extenders to find
     * the nearest connected Seltanix Receiver, including L/T/cross shapes — not
     * just straight lines.
     */
    private ReceiverBlockEntity findConnectedCollector() {
        if (level == null) return null;
        // The start position is marked visited so the search never goes back through this
        // capacitor.
        java.util.Set<BlockPos> visited = new java.util.HashSet<>();
        java.util.Queue<BlockPos> queue = new java.util.LinkedList<>();
        queue.add(worldPosition);
        visited.add(worldPosition);
        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            for (Direction dir : Direction.values()) {
                BlockPos neighbour = current.relative(dir);
                // Set.add returns false for positions already seen, which stops loops in
                // ring-shaped layouts.
                if (!visited.add(neighbour)) continue;
                BlockEntity be = level.getBlockEntity(neighbour);
                // Breadth-first order returns the receiver closest in steps; among equally close
                // ones the first direction in Direction.values() wins.
                if (be instanceof ReceiverBlockEntity c) return c;
                // Only capacitors and extenders carry the search onward; any other block ends that
                // branch.
                if (be instanceof BaseCapacitorBlockEntity
                        || be instanceof CollectorExtenderBlockEntity) {
                    queue.add(neighbour);
                }
            }
        }
        return null;
    }

    /**
     * Returns {@code true} when the connected collector is charging.
     * Reads the collector's charging flag, cached once per tick.
     */
    public boolean isActive() {
        if (level == null) return false;
        // The game time is cut down to int for the cache key; a wrapped value could equal an
        // earlier tick, but -1 is still never hit in practice.
        int tickKey = (int) level.getGameTime();
        if (tickKey != cachedActiveTick) {
            cachedActiveTick = tickKey;
            ReceiverBlockEntity c = collector();
            // With no connected receiver the capacitor reads as inactive.
            cachedActive = c != null && c.charging;
        }
        return cachedActive;
    }

    // -------------------------------------------------------------------------
    // IEnergyStorage — stored/max values delegate to the connected Seltanix
    // Receiver; input and extraction are refused.
    // -------------------------------------------------------------------------

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        return 0; // Automation input not permitted
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return 0; // Extraction not permitted
    }

    @Override
    public int getEnergyStored() {
        ReceiverBlockEntity c = collector();
        // With no receiver connected, stored and max both read 0.
        return c != null ? c.getEnergyStored() : 0;
    }

    @Override
    public int getMaxEnergyStored() {
        ReceiverBlockEntity c = collector();
        return c != null ? c.getMaxEnergyStored() : 0;
    }

    @Override
    public long getEnergyStoredLong() {
        ReceiverBlockEntity c = collector();
        return c != null ? c.getEnergyStoredLong() : 0L;
    }

    @Override
    public long getMaxEnergyStoredLong() {
        ReceiverBlockEntity c = collector();
        return c != null ? c.getMaxEnergyStoredLong() : 0L;
    }

    @Override public boolean canExtract() { return false; }
    @Override public boolean canReceive() { return false; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    public BaseCapacitorBlockEntity(BlockPos pos, BlockState blockState) {
        this(ModBlockEntities.CAPACITOR_BE.get(), pos, blockState);
    }

    protected BaseCapacitorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the upgrade slot is saved; energy lives in the receiver, and the collector and glow
        // caches are rebuilt at runtime.
        tag.put("UpgradeSlot", upgradeHandler.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The key check lets saves without an upgrade slot load, leaving it empty.
        if (tag.contains("UpgradeSlot"))
            upgradeHandler.deserializeNBT(registries, tag.getCompound("UpgradeSlot"));
    }
}
