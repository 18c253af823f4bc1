/*
 * Block entity for an energy cable in which each cable holds up to ENERGY_PER_CABLE of its own
 * energy, and cables joined by NEUTRAL faces on both sides form one network. The network is found
 * by a flood fill that is cached per game tick. Network stored energy and capacity are sums over
 * that list, and every transfer walks the list in order, drawing from or filling each cable within
 * a per-cable, per-tick in/out allowance that is cleared lazily when the game time changes.
 * serverTick checks each face and, by the face modes, rebalances with a neighbouring cable, moves
 * energy between two networks, or trades with a neighbouring block's energy capability. Face modes
 * and stored energy are saved to NBT and sent to clients.
 */
package com.seltanix.block;

import com.seltanix.energy.IEnergyStorageLong;
import com.seltanix.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SeltanixCableBlockEntity extends BlockEntity implements IEnergyStorageLong, GeoBlockEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public static final long ENERGY_PER_CABLE = 1_000_000L;
    public static final long TRANSFER_PER_CABLE = 1_000_000L;

    /**
     * Every direction always has an entry, because the constructor fills all six with NEUTRAL
     * before anything reads the map.
     */
    private final EnumMap<Direction, CableFaceMode> faces = new EnumMap<>(Direction.class);
    /**
     * Energy in this cable alone; network totals are sums of this field over collectNetwork().
     */
    public long storedEnergy = 0;

    /**
     * Amounts this cable has sent and received during the tick recorded in budgetTick; each is
     * capped at TRANSFER_PER_CABLE by the transfer methods, and -1 makes the first reset always
     * fire.
     */
    private long outThisTick = 0;
    private long inThisTick = 0;
    private long budgetTick = -1;

    /**
     * Network cache; it is rebuilt when the game time differs from cachedNetworkTick or
     * topologyVersion differs from cachedTopologyVersion, and both start at -1 so the first call
     * always rebuilds.
     */
    private List<SeltanixCableBlockEntity> cachedNetwork = List.of();
    private long cachedNetworkTick = -1;
    private int topologyVersion = 0;
    private int cachedTopologyVersion = -1;

    /**
     * Outline cache keyed by game time; cycleFace sets cachedShapeTick to -1 so a face change is
     * visible in the same tick.
     */
    private VoxelShape cachedShape = SeltanixCableBlock.HUB_SHAPE;
    private long cachedShapeTick = -1;

    public SeltanixCableBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SELTANIX_CABLE.get(), pos, blockState);
        for (Direction d : Direction.values()) faces.put(d, CableFaceMode.NEUTRAL);
    }

    public CableFaceMode getFace(Direction direction) {
        return faces.get(direction);
    }

    public IEnergyStorage getTransportStorage() {
        return transportStorage;
    }

    /**
     * Integer-based capability view of the whole network; it passes calls to the long-based
     * methods, and the results fit in int because the amounts moved never exceed the int request,
     * while the totals are clamped to Integer.MAX_VALUE.
     */
    private final IEnergyStorage transportStorage = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!canReceive()) return 0;
            return (int) pushToNetwork(maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (!canExtract()) return 0;
            return (int) pullFromNetwork(maxExtract, simulate);
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(networkStored(), Integer.MAX_VALUE);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(networkCapacity(), Integer.MAX_VALUE);
        }

        @Override
        public boolean canExtract() {
            return networkStored() > 0;
        }

        @Override
        public boolean canReceive() {
            return networkCapacity() - networkStored() > 0;
        }
    };

    /**
     * Steps one face to its next or previous mode, bumps topologyVersion so the network cache
     * rebuilds, drops the shape cache, marks the data dirty, and sends the new faces to clients.
     */
    public void cycleFace(Direction direction, boolean reverse) {
        faces.put(direction, reverse ? faces.get(direction).previous() : faces.get(direction).next());
        topologyVersion++;
        cachedShapeTick = -1;
        setChanged();
        syncToClients();
    }

    public void syncToClients() {
        BlockEntitySync.syncToClients(this);
    }

    public VoxelShape getShape() {
        // Without a level the time is 0, so the cache still works but is never invalidated by
        // ticking.
        long now = level != null ? level.getGameTime() : 0;
        if (now == cachedShapeTick) return cachedShape;
        VoxelShape shape = SeltanixCableBlock.HUB_SHAPE;
        for (Direction d : Direction.values()) {
            // An arm is added only for faces not set to NONE on which
            // SeltanixCableBlock.canConnect reports a connection.
            if (faces.get(d) != CableFaceMode.NONE && SeltanixCableBlock.canConnect(level, worldPosition, d)) {
                shape = Shapes.or(shape, SeltanixCableBlock.ARM_SHAPES.get(d));
            }
        }
        cachedShape = shape;
        cachedShapeTick = now;
        return shape;
    }

    /**
     * Depth-first flood fill from this cable: a neighbour joins only when the shared face is
     * NEUTRAL on both sides, and the seen set keeps loops from adding a cable twice, so this cable
     * is always first in the list.
     */
    private List<SeltanixCableBlockEntity> collectNetwork() {
        long now = level != null ? level.getGameTime() : 0;
        if (now == cachedNetworkTick && topologyVersion == cachedTopologyVersion) return cachedNetwork;
        List<SeltanixCableBlockEntity> out = new ArrayList<>();
        List<SeltanixCableBlockEntity> stack = new ArrayList<>();
        Set<SeltanixCableBlockEntity> seen = new HashSet<>();
        stack.add(this);
        out.add(this);
        seen.add(this);
        while (!stack.isEmpty()) {
            SeltanixCableBlockEntity c = stack.remove(stack.size() - 1);
            for (Direction d : Direction.values()) {
                if (c.getFace(d) != CableFaceMode.NEUTRAL) continue;
                BlockPos np = c.worldPosition.relative(d);
                BlockEntity be = c.level != null ? c.level.getBlockEntity(np) : null;
                if (be instanceof SeltanixCableBlockEntity n
                        && n.getFace(d.getOpposite()) == CableFaceMode.NEUTRAL
                        && seen.add(n)) {
                    out.add(n);
                    stack.add(n);
                }
            }
        }
        cachedNetwork = out;
        cachedNetworkTick = now;
        cachedTopologyVersion = topologyVersion;
        return out;
    }

    /**
     * Clears both counters the first time a cable is touched in a new tick; it is called before
     * any budget is read so values from an earlier tick never count.
     */
    private void resetBudgetIfNeeded(long now) {
        if (now != budgetTick) {
            budgetTick = now;
            outThisTick = 0;
            inThisTick = 0;
        }
    }

    public long networkStored() {
        long sum = 0;
        for (SeltanixCableBlockEntity n : collectNetwork()) sum += n.storedEnergy;
        return sum;
    }

    /**
     * For example, a network of 3 cables has a capacity of 3 × 1,000,000 = 3,000,000.
     */
    public long networkCapacity() {
        return (long) collectNetwork().size() * ENERGY_PER_CABLE;
    }

    /**
     * Takes energy greedily in network order, limited by each cable's stored energy and its
     * remaining out-allowance. For example, a request of 1,500,000 from two full cables with fresh
     * allowances takes 1,000,000 from the first and 500,000 from the second. With simulate it only
     * reports the amount.
     */
    public long pullFromNetwork(long maxExtract, boolean simulate) {
        long remaining = maxExtract;
        long taken = 0;
        for (SeltanixCableBlockEntity n : collectNetwork()) {
            if (remaining <= 0) break;
            n.resetBudgetIfNeeded(level != null ? level.getGameTime() : 0);
            long budget = TRANSFER_PER_CABLE - n.outThisTick;
            long x = Math.min(n.storedEnergy, Math.min(remaining, budget));
            if (x <= 0) continue;
            if (!simulate) {
                n.storedEnergy -= x;
                n.outThisTick += x;
                n.setChanged();
            }
            remaining -= x;
            taken += x;
        }
        return taken;
    }

    /**
     * Mirror of pullFromNetwork: fills each cable up to its free room and remaining in-allowance
     * in network order, and with simulate nothing is written.
     */
    public long pushToNetwork(long maxReceive, boolean simulate) {
        long remaining = maxReceive;
        long accepted = 0;
        for (SeltanixCableBlockEntity n : collectNetwork()) {
            if (remaining <= 0) break;
            n.resetBudgetIfNeeded(level != null ? level.getGameTime() : 0);
            long inBudget = TRANSFER_PER_CABLE - n.inThisTick;
            long capHere = ENERGY_PER_CABLE - n.storedEnergy;
            long x = Math.min(capHere, Math.min(remaining, inBudget));
            if (x <= 0) continue;
            if (!simulate) {
                n.storedEnergy += x;
                n.inThisTick += x;
                n.setChanged();
            }
            remaining -= x;
            accepted += x;
        }
        return accepted;
    }

    /**
     * Moves at most half the difference from this cable to a cable holding less energy, which
     * brings the pair level. For example, 900 against 100 gives a diff of 800 and moves 400,
     * leaving 500 each if the allowances permit. A diff of 1 gives half 0, so nothing moves. The
     * move is further capped by both allowances and by the receiver's free room.
     */
    private void equalize(SeltanixCableBlockEntity other) {
        if (storedEnergy <= other.storedEnergy) return;
        long diff = storedEnergy - other.storedEnergy;
        long half = diff / 2;
        if (half <= 0) return;
        // Only the other cable is reset here; this cable's counters were reset by ensureTick at
        // the start of serverTick.
        other.resetBudgetIfNeeded(level != null ? level.getGameTime() : 0);
        long outBudget = TRANSFER_PER_CABLE - outThisTick;
        long inBudget = TRANSFER_PER_CABLE - other.inThisTick;
        long x = Math.min(half, Math.min(outBudget, inBudget));
        x = Math.min(x, ENERGY_PER_CABLE - other.storedEnergy);
        if (x <= 0) return;
        storedEnergy -= x;
        other.storedEnergy += x;
        outThisTick += x;
        other.inThisTick += x;
        setChanged();
        other.setChanged();
    }

    /**
     * Sum of each member's unused out-allowance this tick; Math.max keeps a cable that is over its
     * allowance from lowering the total.
     */
    private long networkOutBudget() {
        long b = 0;
        for (SeltanixCableBlockEntity n : collectNetwork()) {
            n.resetBudgetIfNeeded(level != null ? level.getGameTime() : 0);
            b += Math.max(0, TRANSFER_PER_CABLE - n.outThisTick);
        }
        return b;
    }

    private long networkInBudget() {
        long b = 0;
        for (SeltanixCableBlockEntity n : collectNetwork()) {
            n.resetBudgetIfNeeded(level != null ? level.getGameTime() : 0);
            b += Math.max(0, TRANSFER_PER_CABLE - n.inThisTick);
        }
        return b;
    }

    /**
     * Each face is handled from this cable's side only. For two cable faces, NONE on either side
     * blocks the link, NEUTRAL–NEUTRAL rebalances, and an OUTPUT or INPUT face acts unless the
     * neighbour's face has the same mode. Other pairs do nothing here; for example, NEUTRAL facing
     * OUTPUT is handled when the neighbour runs its own tick. For non-cable neighbours, the
     * block's energy capability on the opposite side is used.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SeltanixCableBlockEntity cable) {
        if (level.isClientSide()) return;
        cable.ensureTick(level);

        for (Direction d : Direction.values()) {
            CableFaceMode myMode = cable.getFace(d);

            BlockPos np = pos.relative(d);
            BlockEntity be = level.getBlockEntity(np);
            if (be instanceof SeltanixCableBlockEntity other) {
                CableFaceMode theirMode = other.getFace(d.getOpposite());
                if (myMode == CableFaceMode.NONE || theirMode == CableFaceMode.NONE) continue;
                if (myMode == CableFaceMode.NEUTRAL && theirMode == CableFaceMode.NEUTRAL) {
                    cable.equalize(other);
                    continue;
                }
                if (myMode == CableFaceMode.OUTPUT && theirMode != CableFaceMode.OUTPUT) {
                    cable.pushIntoNetwork(other);
                    continue;
                }
                if (myMode == CableFaceMode.INPUT && theirMode != CableFaceMode.INPUT) {
                    cable.pullFromNeighbourNetwork(other);
                    continue;
                }
                continue;
            }

            if (myMode == CableFaceMode.NONE) continue;
            IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, np, d.getOpposite());

            if (myMode == CableFaceMode.OUTPUT) {
                cable.pushOut(target);
            } else if (myMode == CableFaceMode.INPUT) {
                cable.pullIn(target);
            } else /* NEUTRAL vs external cap */ {
                cable.pullIn(target);
                cable.pushOut(target);
            }
        }
    }

    private void ensureTick(Level level) {
        resetBudgetIfNeeded(level.getGameTime());
    }

    /**
     * The target is asked first with a simulated receive, energy is then taken from the network
     * for real, and only the amount taken is delivered, so the network never loses more than the
     * target said it would accept.
     */
    private void pushOut(IEnergyStorage target) {
        if (target == null) return;
        long available = Math.min(networkStored(), networkOutBudget());
        if (available <= 0) return;
        long want = Math.min(available, Integer.MAX_VALUE);
        if (!target.canReceive()) return;
        int accepted = target.receiveEnergy((int) want, true);
        if (accepted <= 0) return;
        long pulled = pullFromNetwork(accepted, false);
        if (pulled <= 0) return;
        target.receiveEnergy((int) pulled, false);
    }

    /**
     * Same ask-first order as pushOut, reversed: the amount the source says it can give is bounded
     * by free room and in-allowance, stored in the network, and only what was stored is then
     * extracted from the source.
     */
    private void pullIn(IEnergyStorage source) {
        if (source == null) return;
        long freeRoom = networkCapacity() - networkStored();
        long inBudget = networkInBudget();
        if (freeRoom <= 0 || inBudget <= 0) return;
        long want = Math.min(freeRoom, Math.min(inBudget, Integer.MAX_VALUE));
        if (!source.canExtract()) return;
        int pulled = source.extractEnergy((int) want, true);
        if (pulled <= 0) return;
        long accepted = pushToNetwork(pulled, false);
        if (accepted > 0) {
            source.extractEnergy((int) accepted, false);
        }
    }

    /**
     * Moves energy from this network into another network: the simulated push into the other
     * network limits the amount, energy is pulled from this network for real, and only the amount
     * pulled is pushed in.
     */
    private void pushIntoNetwork(SeltanixCableBlockEntity other) {
        long available = Math.min(networkStored(), networkOutBudget());
        if (available <= 0) return;
        long room = other.pushToNetwork(available, true);
        long want = Math.min(available, room);
        if (want <= 0) return;
        long pulled = pullFromNetwork(want, false);
        if (pulled <= 0) return;
        other.pushToNetwork(pulled, false);
    }

    /**
     * Reverse of pushIntoNetwork: the amount offered is bounded by the other network's stored
     * energy and out-allowance and by this network's simulated room, then it is moved from the
     * other network into this one.
     */
    private void pullFromNeighbourNetwork(SeltanixCableBlockEntity other) {
        long offered = other.networkStored();
        long outBudget = other.remainingOutBudget();
        long available = Math.min(offered, outBudget);
        if (available <= 0) return;
        long want = pushToNetwork(available, true);
        if (want <= 0) return;
        long pulled = other.pullFromNetwork(want, false);
        if (pulled <= 0) return;
        pushToNetwork(pulled, false);
    }

    private long remainingOutBudget() {
        return networkOutBudget();
    }

    @Override
    public long getEnergyStoredLong() {
        return networkStored();
    }

    @Override
    public long getMaxEnergyStoredLong() {
        return networkCapacity();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Face modes are stored as enum ordinals, indexed by each direction's 3D data value;
        // StoredEnergy holds only this cable's share.
        int[] modes = new int[6];
        for (Direction d : Direction.values()) modes[d.get3DDataValue()] = faces.get(d).ordinal();
        tag.putIntArray("Faces", modes);
        tag.putLong("StoredEnergy", storedEnergy);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        int[] modes = tag.getIntArray("Faces");
        for (Direction d : Direction.values()) {
            int idx = d.get3DDataValue();
            // Directions with no entry in the array keep their current mode, which is NEUTRAL for
            // a new entity.
            if (idx < modes.length) faces.put(d, CableFaceMode.values()[modes[idx]]);
        }
        storedEnergy = tag.getLong("StoredEnergy");
        // Loaded faces may differ from the cached ones, so the version is bumped to force the
        // network to be rebuilt.
        topologyVersion++;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Reuses the save layout so clients receive face modes and stored energy; handleUpdateTag
        // reads them back through loadAdditional.
        CompoundTag tag = new CompoundTag();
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
    }
}
