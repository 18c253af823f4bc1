/*
 * Exposes the energy of a ReceiverBlockEntity that is reached through a chain of adjacent
 * transformers, collector extenders and base capacitors, and stores no energy itself. Every energy
 * query or extraction runs a breadth-first search for the receiver and forwards the call to it.
 * The server tick moves energy from that receiver into adjacent blocks outside the chain. It first
 * asks each target how much it would accept, then pulls exactly that much and delivers it. The
 * per-tick total lands in lastExported, which is saved and sent to clients under a cooldown.
 */
package com.seltanix.block;

import com.seltanix.energy.IEnergyStorageLong;
import com.seltanix.registry.ModBlockEntities;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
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
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TransformerBlockEntity extends BlockEntity implements IEnergyStorage, IEnergyStorageLong, GeoBlockEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TransformerBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.TRANSFORMER_BE.get(), pos, blockState);
    }

    public void syncToClients() {
        BlockEntitySync.syncToClients(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Energy delivered during the most recent server tick. It is persisted and sent in update
     * tags.
     */
    public long lastExported = 0;
    /**
     * Starting at Long.MIN_VALUE makes the first export value differ, so the first tick syncs.
     */
    private long lastSyncedExport = Long.MIN_VALUE;
    private int syncCooldown = 0;

    // Client-side glow animation state
    public float clientGlow = 0f;
    public float glowLastTime = Float.NaN;

    /**
     * Checks only the side opposite FACING. It returns that side when the neighbour there is a
     * cable block, a battery entity, or exposes an energy capability that can receive on the
     * facing side. It returns null otherwise, or when no level is set.
     */
    @Nullable
    public Direction getCableLink() {
        if (level == null) return null;
        Direction direction = getBlockState().getValue(TransformerBlock.FACING).getOpposite();
        BlockPos neighborPos = worldPosition.relative(direction);
        if (level.getBlockState(neighborPos).getBlock() instanceof SeltanixCableBlock) {
            return direction;
        }
        if (level.getBlockEntity(neighborPos) instanceof SeltanixBatteryBlockEntity) {
            return direction;
        }
        IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, neighborPos, direction.getOpposite());
        if (target != null && target.canReceive()) {
            return direction;
        }
        return null;
    }

    /**
     * Breadth-first search from this position that only expands through transformers, collector
     * extenders and base capacitors. It returns the first receiver found, which is one with the
     * fewest steps, or null. Each call redoes the whole search, so its cost grows with the size of
     * the chain.
     */
    private ReceiverBlockEntity findReceiver() {
        if (level == null) return null;

        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new LinkedList<>();
        queue.add(worldPosition);
        visited.add(worldPosition);

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();

            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = current.relative(direction);
                // A false result means the position was already queued or rejected, which also
                // stops the search from looping around cycles.
                if (!visited.add(neighborPos)) {
                    continue;
                }

                BlockEntity be = level.getBlockEntity(neighborPos);

                if (be instanceof ReceiverBlockEntity receiver) {
                    return receiver;
                }

                if (be instanceof TransformerBlockEntity
                        || be instanceof CollectorExtenderBlockEntity
                        || be instanceof BaseCapacitorBlockEntity) {
                    queue.add(neighborPos);
                }
            }
        }
        return null;
    }

    /**
     * Receiving is refused here and canReceive is false, so energy only flows outward.
     */
    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        return 0;
    }

    public long pullEnergy(long maxExtract, boolean simulate) {
        ReceiverBlockEntity receiver = findReceiver();
        if (receiver == null) {
            return 0;
        }
        return receiver.pullEnergy(maxExtract, simulate);
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        long pulled = pullEnergy(maxExtract, simulate);
        // The receiver may return a long. Capping it at maxExtract keeps it inside int range.
        return (int) Math.min(pulled, maxExtract);
    }

    /**
     * Each of these getters performs its own receiver search.
     */
    @Override
    public int getEnergyStored() {
        ReceiverBlockEntity receiver = findReceiver();
        return receiver != null ? receiver.getEnergyStored() : 0;
    }

    @Override
    public int getMaxEnergyStored() {
        ReceiverBlockEntity receiver = findReceiver();
        return receiver != null ? receiver.getMaxEnergyStored() : 0;
    }

    @Override
    public long getEnergyStoredLong() {
        ReceiverBlockEntity receiver = findReceiver();
        return receiver != null ? receiver.getEnergyStoredLong() : 0L;
    }

    @Override
    public long getMaxEnergyStoredLong() {
        ReceiverBlockEntity receiver = findReceiver();
        return receiver != null ? receiver.getMaxEnergyStoredLong() : 0L;
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return false;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TransformerBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }

        ReceiverBlockEntity receiver = blockEntity.findReceiver();
        // A simulated pull of Long.MAX_VALUE shows how much the receiver could give this tick.
        long available = receiver != null ? receiver.pullEnergy(Long.MAX_VALUE, true) : 0L;
        long exported = 0L;

        if (available > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockEntity neighborBe = level.getBlockEntity(neighborPos);

                // Chain members are skipped so energy is not pushed back into the network that
                // feeds this transformer.
                if (neighborBe instanceof ReceiverBlockEntity
                        || neighborBe instanceof TransformerBlockEntity
                        || neighborBe instanceof CollectorExtenderBlockEntity
                        || neighborBe instanceof BaseCapacitorBlockEntity) {
                    continue;
                }

                IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, neighborPos, direction.getOpposite());
                if (target == null || !target.canReceive()) {
                    continue;
                }

                // The target is simulated first and only the accepted amount is really pulled. For
                // example, with 5,000 available and a target that takes 2,000, the pull is 2,000,
                // the delivery is 2,000, and 3,000 remains for the next side.
                int accepted = target.receiveEnergy((int) Math.min(available, Integer.MAX_VALUE), true);
                if (accepted <= 0) {
                    continue;
                }

                long pulled = receiver.pullEnergy(accepted, false);
                if (pulled <= 0) {
                    // If the receiver yields nothing despite the simulation, the remaining sides
                    // are skipped.
                    break;
                }
                target.receiveEnergy((int) pulled, false);
                exported += pulled;
                available -= pulled;
                if (available <= 0) {
                    break;
                }
            }
        }

        blockEntity.lastExported = exported;
        // The cooldown only counts down on ticks whose export differs from the last synced value.
        // Starting from 0, a change syncs at once and sets it to 10. While the value keeps
        // changing, the next sync comes on the eleventh differing tick.
        if (exported != blockEntity.lastSyncedExport) {
            if (blockEntity.syncCooldown-- <= 0) {
                blockEntity.syncCooldown = 10;
                blockEntity.lastSyncedExport = exported;
                blockEntity.syncToClients();
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only LastExported is persisted, since energy lives in the receiver.
        tag.putLong("LastExported", lastExported);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        lastExported = tag.getLong("LastExported");
    }

    /**
     * Clients receive the same LastExported field that is saved to disk.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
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
