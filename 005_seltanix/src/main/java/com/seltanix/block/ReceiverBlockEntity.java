package com.seltanix.block;

import com.seltanix.client.SunBeamClientState;
import com.seltanix.config.DysonConfig;
import com.seltanix.data.DysonSphereSavedData;
import com.seltanix.data.PlayerNetworkData;
import com.seltanix.energy.IEnergyStorageLong;
import com.seltanix.network.ReceiverBeamPacket;
import com.seltanix.registry.ModBlockEntities;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ReceiverBlockEntity extends BlockEntity implements GeoBlockEntity, IEnergyStorage, IEnergyStorageLong {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Sun is at its zenith at world time 6000 (noon) in a 24000-tick day. */
    public static final long NOON_TICK = 6000L;

    /**
     * Base half-width of the charging window around {@link #NOON_TICK}. It doubles
     * with every completed ring:
     * <pre>
     *   0 rings  →  100 ticks
     *   1 ring   →  200 ticks
     *   2 rings  →  400 ticks
     *   3 rings  →  800 ticks
     *   4 rings  → 1600 ticks
     * </pre>
     */
    public static final long CHARGE_WINDOW_TICKS = 100L;

    /** Each BE charges at most this fraction of its total capacity per tick. */
    private static final double CHARGE_RATE_FRACTION = 0.01;

    private static final int STATS_REFRESH_INTERVAL_TICKS = 20;

    /** Half-width of the active charging window in ticks (expands with completed rings). */
    public long chargingWindowHalfTicks() {
        // Shifting left once per completed ring doubles the half-width. Example: with 2 rings, 100
        // << 2 = 400 ticks either side of noon.
        return CHARGE_WINDOW_TICKS << completedRingCount;
    }

    /**
     * How many game ticks remain until the next charging window opens.
     * Returns 0 if the window is currently open.
     */
    public long ticksUntilChargingWindow(long dayTime) {
        // floorMod keeps the result in 0..23999 even for negative day times, so the window
        // comparisons stay valid.
        long t = Math.floorMod(dayTime, 24000L);
        long start = NOON_TICK - chargingWindowHalfTicks();
        long end = NOON_TICK + chargingWindowHalfTicks();
        if (t >= start && t <= end) return 0;
        if (t < start) return start - t;
        // Past end of today's window — wait for tomorrow's start
        return 24000L - t + start;
    }

    /**
     * How many game ticks remain in the current charging window.
     * Returns -1 if the window is currently closed.
     */
    public long chargingWindowRemaining(long dayTime) {
        long t = Math.floorMod(dayTime, 24000L);
        long start = NOON_TICK - chargingWindowHalfTicks();
        long end = NOON_TICK + chargingWindowHalfTicks();
        // The window includes both ends, so at t == end this returns 0 while the window is still
        // counted as open.
        if (t >= start && t <= end) return end - t;
        return -1;
    }

    /** UUID of the owning player (null = unclaimed). */
    public UUID owner = null;

    /** Whether this is a main receiver. */
    public boolean isMainReceiver = false;

    // ── Energy storage ────────────────────────────────────────────────────────

    public long storedEnergy = 0;

    /** Capacity contributed by the base BE (before any multipliers/linkage). */
    public static final long BASE_CAPACITY = 100_000_000L; // 100 M FE

    /** Capacity contributed per linked capacitor (ring or vertical). */
    public static final long CAPACITY_PER_CAPACITOR = 200_000_000L; // 200 M FE

    /** FE/tick transfer rate of an unlinked base BE. */
    public static final long BASE_TRANSFER_PER_TICK = 10_000_000L; // 10 M FE/t

    /** FE/tick added per linked transformer. */
    public static final long TRANSFER_PER_TRANSFORMER = 20_000_000L; // 20 M FE/t

    // ── Computed stats (refreshed server-side every 20 ticks) ─────────────────

    public long structureCapacity = BASE_CAPACITY;
    public long transferRatePerTick = BASE_TRANSFER_PER_TICK;
    public int completedRingCount = 0;
    public int linkedCapacitorCount = 0;
    public int linkedInfusedCapacitorCount = 0;
    public int transformerCount = 0;

    // ── Transfer rate tracking ────────────────────────────────────────────────

    private long transferredThisTick = 0;
    public long lastOutputPerTick = 0;

    /** FE last received from the owner's network in a single tick. */
    public long lastChargedPerTick = 0;
    private long transferredTickTimestamp = -1;

    // ── Network snapshot (refreshed every 20 ticks) ───────────────────────────

    public long networkStoredEnergy = 0;
    public long networkCapacity = 0;
    public long networkGenerationPerTick = 0;
    public int networkTotalSails = 0;

    // ── Beam state ───────────────────────────────────────────────────────────

    /** True when this receiver is actively drawing energy from the global network. */
    public boolean charging = false;

    /** Resolved beam colour. Default = pale yellow. */
    public int beamColor = 0xFFF299;

    /** When true the receiver uses the owning player's profile colour instead of the default. */
    public boolean usePlayerColour = false;

    private int statsRefreshCooldown = 0;
    private long nextBeamBroadcastTick = 0L;

    public ReceiverBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.RECEIVER_BE.get(), pos, blockState);
    }

    public long getCapacity() {
        return structureCapacity;
    }

    /** Receiver only works in the Overworld. */
    public boolean isValidLocation() {
        return level != null && level.dimension() == Level.OVERWORLD;
    }

    // ── Ticking ───────────────────────────────────────────────────────────────

    public static void tick(Level level, BlockPos pos, BlockState state, ReceiverBlockEntity blockEntity) {
        if (level.isClientSide()) return;

        // The previous charging state is kept so later steps can detect a change and send beam and
        // block updates only on that transition.
        boolean wasCharging = blockEntity.charging;

        // Update charging gate every tick
        blockEntity.charging = blockEntity.owner != null
                && blockEntity.isValidLocation()
                && blockEntity.inChargingWindow(level)
                && level.canSeeSky(pos.above());

        if (blockEntity.charging) {
            blockEntity.chargeFromNetwork((ServerLevel) level);
        }

        if (blockEntity.charging != wasCharging) {
            blockEntity.broadcastBeamState((ServerLevel) level);
            // Each transition schedules the next periodic rebroadcast. CHARGE_WINDOW_TICKS (100)
            // doubles here as the resend interval, so the beam state is refreshed while charging
            // continues.
            blockEntity.nextBeamBroadcastTick = level.getGameTime() + CHARGE_WINDOW_TICKS;
        } else if (blockEntity.charging && level.getGameTime() >= blockEntity.nextBeamBroadcastTick) {
            blockEntity.nextBeamBroadcastTick = level.getGameTime() + CHARGE_WINDOW_TICKS;
            blockEntity.broadcastBeamState((ServerLevel) level);
        }

        // The counter is reset to 20 after each refresh, so the structure scan and network stats
        // run once every 21 ticks.
        if (blockEntity.statsRefreshCooldown > 0) {
            blockEntity.statsRefreshCooldown--;
        } else {
            blockEntity.statsRefreshCooldown = STATS_REFRESH_INTERVAL_TICKS;

            blockEntity.refreshStructureCapacity();
            blockEntity.refreshNetworkStats((ServerLevel) level);
            blockEntity.setChanged();
            blockEntity.syncToClients();
        }

        // Syncs on any charging change, even between stats refreshes, so clients see the new state
        // right away.
        if (blockEntity.charging != wasCharging) {
            blockEntity.setChanged();
            blockEntity.syncToClients();
        }
    }

    // ── Charging logic ────────────────────────────────────────────────────────

    /**
     * Is the current world tick inside this receiver's active charging window?
     * The window widens as more rings are completed.
     */
    private boolean inChargingWindow(Level level) {
        // Uses % rather than floorMod, so a negative day time would give a negative remainder and
        // fall outside the window.
        long dayTime = level.getDayTime() % 24000;
        return Math.abs(dayTime - NOON_TICK) <= chargingWindowHalfTicks();
    }

    private void broadcastBeamState(ServerLevel serverLevel) {
        ReceiverBeamPacket packet = new ReceiverBeamPacket(
                worldPosition.immutable(), charging, transferRatePerTick, beamColor);

        // The owner always gets the beam state, even when not tracking this chunk
        if (owner != null) {
            var ownerPlayer = serverLevel.getServer().getPlayerList().getPlayer(owner);
            if (ownerPlayer != null) {
                PacketDistributor.sendToPlayer(ownerPlayer, packet);
            }
        }

        // Chunk tracking reaches all other clients currently in render range
        PacketDistributor.sendToPlayersTrackingChunk(serverLevel, new ChunkPos(worldPosition), packet);
    }

    // ── Structure capacity refresh ─────────────────────────────────────────────

    /**
     * Counts the capacitors stacked directly below {@code top}.
     * Returns {@code [plainCapacitors, infusedCapacitors]}.
     */
    private int[] countCapacitorColumn(BlockPos top) {
        int plain = 0, infused = 0;
        BlockPos below = top.below();
        BlockState state = level.getBlockState(below);
        // Stops at the first block that is not a capacitor. An infused capacitor is also a
        // BaseCapacitorBlock, so it is checked first to keep it out of the plain count.
        while (state.getBlock() instanceof BaseCapacitorBlock) {
            if (state.getBlock() instanceof InfusedCapacitorBlock) infused++;
            else plain++;
            below = below.below();
            state = level.getBlockState(below);
        }
        return new int[]{plain, infused};
    }

    /**
     * Returns true when every border block of the ring at Chebyshev {@code radius}
     * is a {@link CollectorExtenderBlock}.
     */
    private boolean isRingComplete(int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Keeps only the border of the square, where the Chebyshev distance equals the
                // radius, and skips the interior.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                BlockState bstate = level.getBlockState(worldPosition.offset(dx, 0, dz));
                if (!(bstate.getBlock() instanceof CollectorExtenderBlock)) return false;
            }
        }
        return true;
    }

    /**
     * Scans outward from the receiver, counting completed rings (radius 1 to 4),
     * capacitor columns below the receiver and below every block of each completed ring,
     * and transformers connected through the structure.
     * Updates {@link #structureCapacity} and {@link #transferRatePerTick}.
     */
    private void refreshStructureCapacity() {
        int rings = 0;
        int caps = 0;
        int infusedCaps = 0;
        int transformers = 0;

        // Capacitor column directly below the receiver block.
        int[] col = countCapacitorColumn(worldPosition);
        caps += col[0];
        infusedCaps += col[1];

        // Rings are tested independently, so a missing inner ring does not stop outer rings from
        // counting. At most 4 rings count, which keeps the window shift within 4.
        for (int r = 1; r <= 4; r++) {
            if (!isRingComplete(r)) continue;
            rings++;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos layerPos = worldPosition.offset(dx, 0, dz);
                    int[] colAt = countCapacitorColumn(layerPos);
                    caps += colAt[0];
                    infusedCaps += colAt[1];
                }
            }
        }

        // ── BFS through capacitor netting + transformers ──────────────────────
        Set<BlockPos> visited = new HashSet<>();
        // Breadth-first walk through connected transformers, collector extenders and capacitors.
        // Only those block entities extend the search, so the walk stops at any other block.
        Queue<BlockPos> queue = new LinkedList<>();
        queue.add(worldPosition);
        visited.add(worldPosition);

        while (!queue.isEmpty()) {
            BlockPos curr = queue.poll();
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = curr.relative(dir);
                // Set.add returns false for an already-seen position, so each block is counted at
                // most once and the search ends even when the structure contains loops.
                if (!visited.add(neighbor)) continue;
                BlockEntity be = level.getBlockEntity(neighbor);
                if (be instanceof TransformerBlockEntity) {
                    // Only transformers add to the count; extenders and capacitors merely carry
                    // the search onward.
                    transformers++;
                    queue.add(neighbor);
                } else if (be instanceof CollectorExtenderBlockEntity) {
                    queue.add(neighbor);
                } else if (be instanceof BaseCapacitorBlockEntity) {
                    queue.add(neighbor);
                }
            }
        }

        // Capacity = base + 200 M per plain capacitor + 2 G per infused capacitor, then doubled
        // once per completed ring. Example: 2 plain and 1 infused capacitor with 2 rings give (100
        // M + 400 M + 2 G) << 2 = 10 G FE.
        long newCap = BASE_CAPACITY
                + ((long) caps * CAPACITY_PER_CAPACITOR)
                + ((long) infusedCaps * (CAPACITY_PER_CAPACITOR * 10));
        newCap <<= rings;
        // Transfer rate also doubles per ring. Example: 3 transformers and 1 ring give (10 M + 60
        // M) << 1 = 140 M FE/t.
        long newXfer = (BASE_TRANSFER_PER_TICK + ((long) transformers * TRANSFER_PER_TRANSFORMER)) << rings;

        if (rings != completedRingCount
                || caps != linkedCapacitorCount
                || infusedCaps != linkedInfusedCapacitorCount
                || transformers != transformerCount
                || newCap != structureCapacity
                || newXfer != transferRatePerTick) {
            completedRingCount = rings;
            linkedCapacitorCount = caps;
            linkedInfusedCapacitorCount = infusedCaps;
            transformerCount = transformers;
            structureCapacity = newCap;
            transferRatePerTick = newXfer;
            // A shrunken structure must not leave more stored energy than the new capacity, so the
            // excess is dropped here.
            if (storedEnergy > structureCapacity) storedEnergy = structureCapacity;
            setChanged();
            syncToClients();
        }
    }

    // ── Network stats refresh ─────────────────────────────────────────────────

    private void refreshNetworkStats(ServerLevel level) {
        DysonSphereSavedData data = DysonSphereSavedData.get(level);
        // With no owner, or no data for the owner, the snapshot reports zero for everything.
        PlayerNetworkData net = owner != null ? data.players.get(owner) : null;

        long energy = net != null ? net.totalStoredEnergy : 0;
        int sails = net != null ? net.totalSails : 0;
        // Effective sails
        double eSails = owner != null ? data.effectiveSails(owner) : 0.0;
        // Network capacity and generation come from effective sails, while networkTotalSails holds
        // the raw count. The long cast drops any fractional part.
        long cap = (long) (eSails * DysonConfig.capacityPerSail());
        long gen = (long) (eSails * DysonConfig.generationPerSailPerTick());

        if (energy != networkStoredEnergy
                || sails != networkTotalSails
                || cap != networkCapacity
                || gen != networkGenerationPerTick) {
            networkStoredEnergy = energy;
            networkTotalSails = sails;
            networkCapacity = cap;
            networkGenerationPerTick = gen;
            setChanged();
            syncToClients();
        }
    }

    // ── Charging ─────────────────────────────────────────────────────────────

    private void chargeFromNetwork(ServerLevel level) {
        // Checked first so a full receiver never reads saved data.
        long room = getCapacity() - storedEnergy;
        if (room <= 0) return;

        DysonSphereSavedData data = DysonSphereSavedData.get(level);
        PlayerNetworkData net = data.players.get(owner);
        if (net == null || net.totalStoredEnergy <= 0) return;

        // Charge rate is a percentage of total capacity.
        long maxCharge = (long) (getCapacity() * CHARGE_RATE_FRACTION);
        long toCharge = Math.min(maxCharge, Math.min(room, net.totalStoredEnergy));
        // Recorded before the zero check, so a tick that moves nothing still reports 0.
        lastChargedPerTick = toCharge;
        if (toCharge <= 0) return;

        storedEnergy += toCharge;
        // Energy moves from the owner's shared network into this receiver, so the saved data is
        // marked dirty to keep the deduction.
        net.totalStoredEnergy -= toCharge;
        DysonSphereSavedData.get(level).setDirty();
        setChanged();
        syncToClients();
    }

    // ── Client sync ───────────────────────────────────────────────────────────

    public void syncToClients() {
        BlockEntitySync.syncToClients(this);
    }

    /**
     * Apply the beam colour for the current {@link #usePlayerColour} setting.
     * When enabled, uses the owning player's colour from saved data; otherwise the default.
     */
    public void applyBeamColour() {
        if (level == null || level.isClientSide()) return;
        int newColour = 0xFFF299;
        // The player's colour is used only when the option is on, an owner exists and saved data
        // holds an entry for that owner. Otherwise the default colour is used.
        if (usePlayerColour && owner != null) {
            DysonSphereSavedData data = DysonSphereSavedData.get((ServerLevel) level);
            PlayerNetworkData pp = data.players.get(owner);
            if (pp != null) newColour = pp.color;
        }
        if (beamColor != newColour) {
            beamColor = newColour;
            setChanged();
            syncToClients();
        }
    }

    /**
     * Toggle the receiver's beam colour between the player's assigned profile colour
     * and the default colour, applying the change immediately.
     */
    public void toggleBeamColour() {
        // The toggle is saved even when the resolved colour stays the same.
        usePlayerColour = !usePlayerColour;
        setChanged();
        applyBeamColour();
    }

    // ── IEnergyStorage (no receiving or extracting through this interface) ───

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        return 0;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return 0;
    }

    /**
     * Take energy out of this receiver, capped per tick by {@link #transferRatePerTick}.
     */
    public long pullEnergy(long maxExtract, boolean simulate) {
        // Rolling over to a new game tick first stores the previous tick's total as
        // lastOutputPerTick and then clears the running total. This caps the combined output of
        // all callers in one tick at transferRatePerTick.
        long currentTick = level != null ? level.getGameTime() : 0;
        if (currentTick != transferredTickTimestamp) {
            lastOutputPerTick = transferredThisTick;
            transferredTickTimestamp = currentTick;
            transferredThisTick = 0;
        }
        long available = Math.max(0, transferRatePerTick - transferredThisTick);
        long toExtract = Math.min(storedEnergy, Math.min(maxExtract, available));
        // A simulated pull returns the same amount but neither removes energy nor uses up the
        // per-tick budget.
        if (!simulate && toExtract > 0) {
            storedEnergy -= toExtract;
            transferredThisTick += toExtract;
            setChanged();
        }
        return toExtract;
    }

    @Override
    public int getEnergyStored() {
        // The int views are clamped to Integer.MAX_VALUE, because the capacity easily goes beyond
        // the int range.
        return (int) Math.min(storedEnergy, Integer.MAX_VALUE);
    }

    @Override
    public int getMaxEnergyStored() {
        return (int) Math.min(getCapacity(), Integer.MAX_VALUE);
    }

    @Override
    public long getEnergyStoredLong() {
        return storedEnergy;
    }

    @Override
    public long getMaxEnergyStoredLong() {
        return getCapacity();
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return false;
    }

    // ── NBT save / load ───────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("IsMainReceiver", isMainReceiver);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putLong("StoredEnergy", storedEnergy);
        tag.putLong("StructureCapacity", structureCapacity);
        tag.putLong("TransferRate", transferRatePerTick);
        tag.putLong("LastOutputPerTick", lastOutputPerTick);
        tag.putLong("LastChargedPerTick", lastChargedPerTick);
        tag.putInt("CompletedRings", completedRingCount);
        tag.putInt("LinkedCapacitorCount", linkedCapacitorCount);
        tag.putInt("LinkedInfusedCapacitorCount", linkedInfusedCapacitorCount);
        tag.putInt("TransformerCount", transformerCount);
        tag.putLong("NetworkStoredEnergy", networkStoredEnergy);
        tag.putLong("NetworkCapacity", networkCapacity);
        tag.putLong("NetworkGenerationPerTick", networkGenerationPerTick);
        tag.putInt("NetworkTotalSails", networkTotalSails);
        tag.putBoolean("Charging", charging);
        tag.putInt("BeamColor", beamColor);
        tag.putBoolean("UsePlayerColour", usePlayerColour);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        isMainReceiver = tag.getBoolean("IsMainReceiver");
        // If the tag has no owner, the current owner is left as it is.
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
        storedEnergy = tag.getLong("StoredEnergy");
        structureCapacity = tag.getLong("StructureCapacity");
        transferRatePerTick = tag.getLong("TransferRate");
        lastOutputPerTick = tag.getLong("LastOutputPerTick");
        lastChargedPerTick = tag.getLong("LastChargedPerTick");
        completedRingCount = tag.getInt("CompletedRings");
        linkedCapacitorCount = tag.getInt("LinkedCapacitorCount");
        linkedInfusedCapacitorCount = tag.getInt("LinkedInfusedCapacitorCount");
        transformerCount = tag.getInt("TransformerCount");
        networkStoredEnergy = tag.getLong("NetworkStoredEnergy");
        networkCapacity = tag.getLong("NetworkCapacity");
        networkGenerationPerTick = tag.getLong("NetworkGenerationPerTick");
        networkTotalSails = tag.getInt("NetworkTotalSails");
        charging = tag.getBoolean("Charging");
        // An older tag without BeamColor falls back to the default pale yellow.
        beamColor = tag.contains("BeamColor") ? tag.getInt("BeamColor") : 0xFFF299;
        usePlayerColour = tag.getBoolean("UsePlayerColour");
    }

    // ── GeoBlockEntity ────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ── Initial client sync ───────────────────────────────────────────────────

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The update tag carries the full saved state, so clients get every stat and the beam
        // state on first load.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
        // After loading, the client also updates the beam renderer state so the beam matches the
        // synced data.
        if (level != null && level.isClientSide()) {
            SunBeamClientState.setReceiverBeam(worldPosition, charging, transferRatePerTick, beamColor,
                    level.getGameTime());
        }
    }
}
