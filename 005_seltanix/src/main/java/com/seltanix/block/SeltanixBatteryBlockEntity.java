/*
 * Keeps a long energy count for one battery block, capped by a capacity that comes from the item
 * in the storage-upgrade slot. Each server tick it does four things in order: it levels charge
 * across the batteries joined to it through NEUTRAL faces (every tenth tick), it charges the item
 * in the charge slot, and then, face by face, it pulls from and pushes to neighbouring energy
 * capabilities according to that face's mode. Each of those transfers is limited to 0.1% of
 * capacity. Changes made during a tick raise a flag so that only one client update is sent at the
 * end. The same fields are written to NBT, to the client update tag and to BatteryData.
 */
package com.seltanix.block;

import com.seltanix.data.BatteryData;
import com.seltanix.data.UpgradeTiers;
import com.seltanix.energy.BatteryEnergyStorage;
import com.seltanix.energy.IEnergyStorageLong;
import com.seltanix.inventory.BatteryItemHandler;
import com.seltanix.item.StorageUpgradeItem;
import com.seltanix.menu.BatteryMenu;
import com.seltanix.registry.ModBlockEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Reports energy as longs through IEnergyStorageLong, while the int-based capability view is the
 * separate energyStorage object handed out by getEnergyStorage.
 */
public class SeltanixBatteryBlockEntity extends BlockEntity implements IEnergyStorageLong, MenuProvider, GeoBlockEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public static final int STORAGE_UPGRADE_SLOT = 0;
    public static final int CHARGE_SLOT = 1;
    public static final int SLOT_COUNT = 2;
    /**
     * Capacity used when slot 0 holds no StorageUpgradeItem.
     */
    public static final long BASE_CAPACITY = 10_000_000L;
    /**
     * At base capacity this gives 10,000,000 * 0.001 = 10,000 RF per tick per transfer.
     */
    public static final double TRANSFER_FRACTION = 0.001;

    /**
     * The constructor fills all six directions, so getFace returns non-null for any direction;
     * loading only overwrites entries with a valid ordinal.
     */
    private final EnumMap<Direction, BatteryFaceMode> faces = new EnumMap<>(Direction.class);
    private final BatteryItemHandler itemHandler = new BatteryItemHandler(this);
    private final BatteryEnergyStorage energyStorage = new BatteryEnergyStorage(this);
    /**
     * Raw value that can exceed the current capacity, because both load paths store it unclamped;
     * getters cap it on read.
     */
    private long energyStored = 0L;
    /**
     * Net change of this battery's own energy during its last tick, sharing included; it is saved
     * as "Flow" so clients can read it.
     */
    private long lastTickFlow = 0L;
    /**
     * Counts ticks up to SHARE_INTERVAL for the cluster-levelling step.
     */
    private int shareTimer = 0;
    /**
     * Set by markTickDirty during a tick, then read and cleared at the end of tick.
     */
    private boolean tickDirty = false;
    private static final int SHARE_INTERVAL = 10;

    public SeltanixBatteryBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SELTANIX_BATTERY.get(), pos, blockState);
        for (Direction direction : Direction.values()) {
            faces.put(direction, BatteryFaceMode.NEUTRAL);
        }
    }

    public BatteryFaceMode getFace(Direction direction) {
        return faces.get(direction);
    }

    public void cycleFace(Direction direction, boolean reverse) {
        // Sneaking (reverse) steps the mode backwards with previous() instead of next().
        faces.put(direction, reverse ? getFace(direction).previous() : getFace(direction).next());
        setChangedAndSync();
        syncToClients();
    }

    public void syncToClients() { BlockEntitySync.syncToClients(this); }

    @Override
    public long getMaxEnergyStoredLong() {
        ItemStack storageStack = itemHandler.getStackInSlot(STORAGE_UPGRADE_SLOT);
        long capacity = BASE_CAPACITY;
        // The upgrade's tier and stack size both feed into the capacity.
        if (storageStack.getItem() instanceof StorageUpgradeItem upgrade) {
            capacity = UpgradeTiers.batteryCapacityFor(BASE_CAPACITY, upgrade.getTier(), storageStack.getCount());
        }
        return capacity;
    }

    @Override
    public long getEnergyStoredLong() {
        // Caps the raw field, so a battery whose capacity shrank reads as full rather than
        // over-full.
        return Math.min(energyStored, getMaxEnergyStoredLong());
    }

    public void setEnergyStoredLong(long value) {
        // Clamps to [0, capacity], so -5 becomes 0. It marks the block changed and sends an update
        // only when the stored value actually differs.
        long clamped = Math.max(0L, Math.min(value, getMaxEnergyStoredLong()));
        if (clamped != energyStored) {
            energyStored = clamped;
            setChangedAndSync();
        }
    }

    public long getTransferRatePerTick() {
        return transferRateFor(getMaxEnergyStoredLong());
    }

    /**
     * Max RF to move per tick, as a fraction of capacity (at least 1).
     */
    private static long transferRateFor(long maxEnergy) {
        // Rounds half up and never returns below 1: a capacity of 500 gives round(0.5) = 1, and a
        // capacity of 0 still gives 1.
        return Math.max(1L, Math.round(maxEnergy * TRANSFER_FRACTION));
    }

    public float getChargeFraction() {
        long max = getMaxEnergyStoredLong();
        // Guards the division below; the result is clamped to [0, 1] because stored energy is
        // capped by capacity anyway.
        if (max <= 0) return 0.0F;
        return (float) Math.max(0.0, Math.min(1.0, (double) getEnergyStoredLong() / (double) max));
    }

    public int getStorageTier() {
        ItemStack stack = itemHandler.getStackInSlot(STORAGE_UPGRADE_SLOT);
        if (stack.getItem() instanceof StorageUpgradeItem upgrade) {
            return upgrade.getTier();
        }
        // -1 signals that the slot holds no storage upgrade.
        return -1;
    }

    public BatteryItemHandler getItemHandler() {
        return itemHandler;
    }

    public IEnergyStorage getEnergyStorage() {
        return energyStorage;
    }

    /**
     * Total stored and total capacity across every battery joined to this one through NEUTRAL
     * faces on both sides. On the client, or without a level, only this unit's own values.
     */
    public long[] getClusterEnergyStats() {
        // Cluster walking needs server-side block-entity lookups, so clients fall back to this
        // unit's own numbers.
        if (level == null || level.isClientSide) {
            long own = getMaxEnergyStoredLong();
            return new long[] {Math.min(energyStored, own), own};
        }
        Set<BlockPos> visited = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        // Depth-first walk, using the deque as a stack.
        frontier.push(getBlockPos());
        visited.add(getBlockPos());
        long total = 0L;
        long totalCapacity = 0L;
        while (!frontier.isEmpty()) {
            BlockPos current = frontier.pop();
            BlockEntity be = level.getBlockEntity(current);
            // Positions that no longer hold a battery are skipped without counting.
            if (!(be instanceof SeltanixBatteryBlockEntity battery)) continue;
            long capacity = battery.getMaxEnergyStoredLong();
            total += Math.min(battery.getEnergyStoredLong(), capacity);
            totalCapacity += capacity;
            for (Direction direction : Direction.values()) {
                // Only NEUTRAL faces link, and the neighbour's opposite face must be NEUTRAL too.
                if (battery.getFace(direction) != BatteryFaceMode.NEUTRAL) continue;
                BlockPos neighborPos = current.relative(direction);
                // A position is marked visited before its face is checked, so each position is
                // looked up at most once per walk.
                if (!visited.add(neighborPos)) continue;
                BlockEntity other = level.getBlockEntity(neighborPos);
                if (other instanceof SeltanixBatteryBlockEntity otherBattery
                        && otherBattery.getFace(direction.getOpposite()) == BatteryFaceMode.NEUTRAL) {
                    frontier.push(neighborPos);
                }
            }
        }
        return new long[] {total, totalCapacity};
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SeltanixBatteryBlockEntity be) {
        // Static adapter used as the block's server ticker.
        be.tick(level, pos);
    }

    private void tick(Level level, BlockPos pos) {
        // Captured before sharing, so rebalancing of this unit's charge counts toward
        // lastTickFlow.
        long before = energyStored;
        tickDirty = false;
        shareWithNeighbors();
        // Capacity and rate are read after sharing. They are reused for the item and for every
        // face, so each face and the charge slot gets its own rate allowance in the same tick.
        long max = getMaxEnergyStoredLong();
        long rate = transferRateFor(max);
        chargeHeldItem(rate);
        for (Direction direction : Direction.values()) {
            BatteryFaceMode mode = getFace(direction);
            if (mode == BatteryFaceMode.DISABLED) continue;
            // A NEUTRAL face does both: it pulls first, then pushes, on the same side.
            if (mode == BatteryFaceMode.PULL || mode == BatteryFaceMode.NEUTRAL) {
                pullIn(level, pos, direction, max, rate);
            }
            if (mode == BatteryFaceMode.PUSH || mode == BatteryFaceMode.NEUTRAL) {
                pushOut(level, pos, direction, rate);
            }
        }
        // Positive means net intake. Example: starting at 5,000, pulling 3,000 and pushing 1,000
        // gives +2,000.
        lastTickFlow = energyStored - before;
        // Sync at most once per tick, and only if something changed.
        if (tickDirty) {
            // UPDATE_CLIENTS sends the block update to clients without the neighbour-update flag.
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            tickDirty = false;
        }
    }

    /**
     * Every SHARE_INTERVAL ticks, levels out the charge across every battery joined to this one
     * through NEUTRAL faces, so a multi-block buffer reads as one unit. Each member gets a share
     * proportional to its own capacity, so all members settle at the same percentage; the total
     * energy is conserved.
     */
    private void shareWithNeighbors() {
        if (level == null || level.isClientSide) return;
        // Each battery in a cluster runs its own timer, so a cluster can be rebalanced by several
        // of its members.
        if (++shareTimer < SHARE_INTERVAL) return;
        shareTimer = 0;

        List<SeltanixBatteryBlockEntity> cluster = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        frontier.push(getBlockPos());
        visited.add(getBlockPos());
        while (!frontier.isEmpty()) {
            BlockPos current = frontier.pop();
            BlockEntity be = level.getBlockEntity(current);
            if (!(be instanceof SeltanixBatteryBlockEntity battery)) continue;
            cluster.add(battery);
            for (Direction direction : Direction.values()) {
                if (battery.getFace(direction) != BatteryFaceMode.NEUTRAL) continue;
                BlockPos neighborPos = current.relative(direction);
                if (!visited.add(neighborPos)) continue;
                BlockEntity other = level.getBlockEntity(neighborPos);
                if (other instanceof SeltanixBatteryBlockEntity otherBattery
                        && otherBattery.getFace(direction.getOpposite()) == BatteryFaceMode.NEUTRAL) {
                    frontier.push(neighborPos);
                }
            }
        }
        // A lone battery has nothing to level against.
        if (cluster.size() < 2) return;

        long total = 0L;
        long totalCapacity = 0L;
        for (SeltanixBatteryBlockEntity battery : cluster) {
            long capacity = battery.getMaxEnergyStoredLong();
            total += Math.min(battery.getEnergyStoredLong(), capacity);
            totalCapacity += capacity;
        }
        // Prevents division by zero in the proportional split.
        if (totalCapacity <= 0L) return;

        // Proportional fill: every member ends at the same percentage of its own capacity.
        long assigned = 0L;
        for (int i = 0; i < cluster.size() - 1; i++) {
            SeltanixBatteryBlockEntity member = cluster.get(i);
            long capacity = member.getMaxEnergyStoredLong();
            // Example: capacities of 10M and 20M holding 15M in total; the first member gets 10M *
            // 15M / 30M = 5M. Because total never exceeds totalCapacity, the allocation stays
            // within capacity.
            long allocation = Math.max(0L, capacity * total / totalCapacity);
            if (allocation != member.energyStored) {
                member.energyStored = Math.min(allocation, capacity);
                // Only this unit sends its client update, via its own end-of-tick flag; other
                // members are just marked for saving.
                if (member == this) markTickDirty(); else member.setChanged();
            }
            assigned += allocation;
        }
        // The last member absorbs the integer-division remainder so the cluster total is
        // conserved (capped at its capacity).
        SeltanixBatteryBlockEntity last = cluster.get(cluster.size() - 1);
        // Example: three members with capacity 3 share a total of 5. The first two each get 3 * 5
        // / 9 = 1, and the last gets 5 - 2 = 3, so the total stays 5.
        long remainder = Math.max(0L, total - assigned);
        long lastCapacity = last.getMaxEnergyStoredLong();
        long lastEnergy = Math.min(remainder, lastCapacity);
        if (lastEnergy != last.energyStored) {
            last.energyStored = lastEnergy;
            if (last == this) markTickDirty(); else last.setChanged();
        }
    }

    public long getLastTickFlow() {
        return lastTickFlow;
    }

    private void chargeHeldItem(long rate) {
        // With nothing stored, there is nothing to give the item.
        if (energyStored <= 0) return;
        ItemStack stack = itemHandler.getStackInSlot(CHARGE_SLOT);
        if (stack.isEmpty()) return;
        IEnergyStorage itemEnergy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        if (itemEnergy == null || !itemEnergy.canReceive()) return;
        // Bounded by the rate, by stored energy and by the int range that IEnergyStorage uses.
        // Example: a rate of 10,000 with 4,000 stored sends 4,000.
        int toSend = (int) Math.min(rate, Math.min(energyStored, Integer.MAX_VALUE));
        int accepted = itemEnergy.receiveEnergy(toSend, false);
        if (accepted > 0) {
            energyStored -= accepted;
            markTickDirty();
        }
    }

    private void pushOut(Level level, BlockPos pos, Direction direction, long rate) {
        if (energyStored <= 0) return;
        // Looks up the neighbour's capability on its side that faces back toward this battery.
        IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos.relative(direction), direction.getOpposite());
        if (target == null || !target.canReceive()) return;
        long want = Math.min(Math.min(energyStored, rate), Integer.MAX_VALUE);
        // Simulates first to learn how much the target takes, then sends exactly that amount.
        int accepted = target.receiveEnergy((int) want, true);
        if (accepted <= 0) return;
        target.receiveEnergy(accepted, false);
        energyStored -= accepted;
        markTickDirty();
    }

    private void pullIn(Level level, BlockPos pos, Direction direction, long max, long rate) {
        IEnergyStorage source = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos.relative(direction), direction.getOpposite());
        if (source == null || !source.canExtract()) return;
        // Checked with >= because the raw count may already exceed max after loading.
        if (energyStored >= max) return;
        long room = max - energyStored;
        // Asks for no more than the free room, the rate and the int range.
        long want = Math.min(Math.min(room, rate), Integer.MAX_VALUE);
        // Simulates the extraction, then performs only the amount the source agreed to.
        int extracted = source.extractEnergy((int) want, true);
        if (extracted <= 0) return;
        source.extractEnergy(extracted, false);
        energyStored += extracted;
        markTickDirty();
    }

    /**
     * Used inside tick: it marks the block for saving and leaves the client packet to the end of
     * tick.
     */
    private void markTickDirty() {
        setChanged();
        tickDirty = true;
    }

    /**
     * Used outside tick: it syncs immediately, but only on the server.
     */
    private void setChangedAndSync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public BatteryData toData() {
        // Indexed by get3DDataValue (0 to 5) and storing enum ordinals, so the layout depends on
        // BatteryFaceMode's declaration order.
        int[] modes = new int[6];
        for (Direction direction : Direction.values()) {
            modes[direction.get3DDataValue()] = getFace(direction).ordinal();
        }
        NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        for (int i = 0; i < SLOT_COUNT; i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            // Copies stacks so the returned data does not share instances with the handler.
            if (!stack.isEmpty()) items.set(i, stack.copy());
        }
        return new BatteryData(energyStored, items, modes);
    }

    public void loadFromData(BatteryData data) {
        List<ItemStack> items = data.items();
        // Extra stored items beyond SLOT_COUNT are ignored, and missing ones leave their slot
        // untouched.
        for (int i = 0; i < SLOT_COUNT && i < items.size(); i++) {
            itemHandler.setStackInSlot(i, items.get(i).copy());
        }
        energyStored = data.energy();
        int[] modes = data.faces();
        for (Direction direction : Direction.values()) {
            int index = direction.get3DDataValue();
            if (index < modes.length && index >= 0) {
                int ordinal = modes[index];
                // Out-of-range ordinals leave that face's current mode in place.
                if (ordinal >= 0 && ordinal < BatteryFaceMode.values().length) {
                    faces.put(direction, BatteryFaceMode.values()[ordinal]);
                }
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Keys are "Items", "Energy", "Flow" and "Faces", and loadAdditional reads the same ones.
        tag.put("Items", itemHandler.serializeNBT(registries));
        tag.putLong("Energy", energyStored);
        tag.putLong("Flow", lastTickFlow);
        int[] modes = new int[6];
        for (Direction direction : Direction.values()) {
            modes[direction.get3DDataValue()] = getFace(direction).ordinal();
        }
        tag.putIntArray("Faces", modes);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Items")) {
            itemHandler.deserializeNBT(registries, tag.getCompound("Items"));
        }
        // A missing "Energy" or "Flow" tag reads as 0 through CompoundTag's defaults.
        energyStored = tag.getLong("Energy");
        lastTickFlow = tag.getLong("Flow");
        int[] modes = tag.getIntArray("Faces");
        // An absent "Faces" tag reads as an empty array, so every face keeps its current mode.
        if (modes.length == 6) {
            for (Direction direction : Direction.values()) {
                int ordinal = modes[direction.get3DDataValue()];
                if (ordinal >= 0 && ordinal < BatteryFaceMode.values().length) {
                    faces.put(direction, BatteryFaceMode.values()[ordinal]);
                }
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Reuses the save format, so clients receive items, energy, flow and faces.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Clients apply the update tag through the same loader used for saved data.
        loadAdditional(tag, registries);
    }


    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public Component getDisplayName() {
        // Translation key used as the menu title.
        return Component.translatable("container.seltanix.battery");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu is bound directly to this block entity.
        return new BatteryMenu(containerId, playerInventory, this);
    }
}
