/*
 * Runs a sky-light solar generator. Each tick it works out a rate from sky light and the upgrade
 * in slot 0, and adds that to a long energy buffer capped at BASE_CAPACITY. It then spends the
 * buffer first on the item in the charge slot and then on neighbouring blocks, and flips the
 * block's GENERATING property to match. The item handler and energy storage are built with this
 * instance. Any change to the stored energy or the rate during a tick marks the entity dirty and
 * sends the full saved tag to clients, so disk saves and client updates carry the same fields.
 */
package com.seltanix.block;

import com.seltanix.data.UpgradeTiers;
import com.seltanix.energy.SolarGeneratorEnergyStorage;
import com.seltanix.inventory.SolarGeneratorItemHandler;
import com.seltanix.item.DamageUpgradeItem;
import com.seltanix.menu.SolarGeneratorMenu;
import com.seltanix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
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
import net.minecraft.world.level.LightLayer;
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

public class SolarGeneratorBlockEntity extends BlockEntity implements MenuProvider, GeoBlockEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Registers no animation controllers; GeckoLib still gets the instance cache below.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * These slot indices index itemHandler: genMultiplier reads the upgrade from slot 0, and
     * chargeHeldItem feeds the item in slot 1.
     */
    public static final int POWER_UPGRADE_SLOT = 0;
    public static final int CHARGE_SLOT = 1;
    public static final int SLOT_COUNT = 2;

    /**
     * This is the rate at full sky light (15) with a multiplier of 1.0, so an empty buffer fills
     * in 1,000 ticks at that rate.
     */
    public static final long BASE_GEN_PER_TICK = 100L;
    public static final long BASE_CAPACITY = 100_000L;

    private final SolarGeneratorItemHandler itemHandler = new SolarGeneratorItemHandler(this);
    private final SolarGeneratorEnergyStorage energyStorage = new SolarGeneratorEnergyStorage(this);

    private long energyStored = 0L;
    private long currentGenPerTick = 0L;

    public SolarGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SOLAR_GENERATOR.get(), pos, state);
    }

    /**
     * Only a DamageUpgradeItem in the upgrade slot changes the rate. Its tier and stack count
     * decide the factor, and an empty slot or any other item gives 1.0.
     */
    private double genMultiplier() {
        ItemStack upgrade = itemHandler.getStackInSlot(POWER_UPGRADE_SLOT);
        if (upgrade.getItem() instanceof DamageUpgradeItem du) {
            return UpgradeTiers.damageMultiplierForStack(du.getTier(), upgrade.getCount());
        }
        return 1.0;
    }

    public long getMaxEnergyStoredLong() {
        return BASE_CAPACITY;
    }

    /**
     * The min keeps callers within capacity even if loadAdditional assigned a larger raw value.
     */
    public long getEnergyStoredLong() {
        return Math.min(energyStored, getMaxEnergyStoredLong());
    }

    /**
     * Clamps to the range 0 to capacity, so 120,000 becomes 100,000 and -5 becomes 0. It syncs
     * only when the stored value actually changes.
     */
    public void setEnergyStoredLong(long value) {
        long clamped = Math.max(0L, Math.min(value, getMaxEnergyStoredLong()));
        if (clamped != energyStored) {
            energyStored = clamped;
            setChangedAndSync();
        }
    }

    public long getCurrentGenPerTick() {
        return currentGenPerTick;
    }

    public SolarGeneratorItemHandler getItemHandler() {
        return itemHandler;
    }

    public IEnergyStorage getEnergyStorage() {
        return energyStorage;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SolarGeneratorBlockEntity be) {
        be.tick(level, pos, state);
    }

    /**
     * Returns 0.0 without dimension skylight, at night, or when the block above cannot see the
     * sky. Otherwise it returns sky brightness minus sky darkening, floored at 0 and scaled by 15:
     * raw 15 with darken 3 gives 12/15 = 0.8.
     */
    private double computeLightFactor(Level level, BlockPos pos) {
        if (!level.dimensionType().hasSkyLight()) return 0.0;
        if (!level.isDay()) return 0.0;

        BlockPos above = pos.above();
        if (!level.canSeeSky(above)) return 0.0;

        int rawSky = level.getBrightness(LightLayer.SKY, above);
        int darken = level.getSkyDarken();
        int effective = Math.max(0, rawSky - darken);
        return effective / 15.0;
    }

    private void tick(Level level, BlockPos pos, BlockState state) {
        double lightFactor = computeLightFactor(level, pos);
        double multiplier = genMultiplier();
        // With a light factor of 0.8 and a multiplier of 1.5, this gives round(100 * 0.8 * 1.5) =
        // 120 per tick; no light gives 0 directly.
        long generated = lightFactor > 0.0 ? Math.round(BASE_GEN_PER_TICK * lightFactor * multiplier) : 0L;

        // These snapshots let one sync at the end cover generation, charging and pushing, because
        // the helpers change energyStored directly and never sync on their own.
        long beforeEnergy = energyStored;
        long beforeGen = currentGenPerTick;

        currentGenPerTick = generated;
        if (generated > 0) {
            // Anything generated beyond capacity is discarded.
            energyStored = Math.min(getMaxEnergyStoredLong(), energyStored + generated);
        }

        // The charge slot gets the first share of the buffer, and neighbours only get what
        // remains.
        chargeHeldItem();
        pushEnergyToNeighbors(level, pos);
        // The block state follows this tick's generation, not whether energy is stored.
        updateGeneratingState(level, pos, state, generated > 0);

        if (energyStored != beforeEnergy || currentGenPerTick != beforeGen) {
            setChangedAndSync();
        }
    }

    /**
     * Offers the whole buffer, capped to int range, to the item's energy capability as a real
     * transfer and subtracts what was accepted. It does nothing when the buffer is empty, the slot
     * is empty, or the item cannot receive.
     */
    private void chargeHeldItem() {
        if (energyStored <= 0) return;
        ItemStack stack = itemHandler.getStackInSlot(CHARGE_SLOT);
        if (stack.isEmpty()) return;

        IEnergyStorage itemEnergy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        if (itemEnergy == null || !itemEnergy.canReceive()) return;

        int toSend = (int) Math.min(energyStored, Integer.MAX_VALUE);
        int accepted = itemEnergy.receiveEnergy(toSend, false);
        if (accepted > 0) {
            energyStored -= accepted;
        }
    }

    /**
     * Visits the six directions in Direction.values() order, offering the whole remaining buffer
     * to each. It asks for the capability on the neighbour's side facing this block, so an earlier
     * side can take everything.
     */
    private void pushEnergyToNeighbors(Level level, BlockPos pos) {
        if (energyStored <= 0) return;
        for (Direction dir : Direction.values()) {
            if (energyStored <= 0) break;
            IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos.relative(dir), dir.getOpposite());
            if (target == null || !target.canReceive()) continue;

            int toSend = (int) Math.min(energyStored, Integer.MAX_VALUE);
            int accepted = target.receiveEnergy(toSend, false);
            if (accepted > 0) {
                energyStored -= accepted;
            }
        }
    }

    /**
     * Writes the block state only when GENERATING differs, which avoids a block update every tick.
     * It uses only the client-update flag.
     */
    private void updateGeneratingState(Level level, BlockPos pos, BlockState state, boolean generating) {
        if (!state.hasProperty(SolarGeneratorBlock.GENERATING)) return;
        boolean current = state.getValue(SolarGeneratorBlock.GENERATING);
        if (current == generating) return;
        level.setBlock(pos, state.setValue(SolarGeneratorBlock.GENERATING, generating), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
    }

    private void setChangedAndSync() {
        setChanged();
        BlockEntitySync.syncToClients(this);
    }

    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < itemHandler.getSlots(); i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            if (!stack.isEmpty()) {
                Block.popResource(level, pos, stack);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The keys Items, Energy and GenPerTick must match those read in loadAdditional.
        tag.put("Items", itemHandler.serializeNBT(registries));
        tag.putLong("Energy", energyStored);
        tag.putLong("GenPerTick", currentGenPerTick);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Items is restored only when present. Missing Energy or GenPerTick keys read as 0.
        if (tag.contains("Items")) {
            itemHandler.deserializeNBT(registries, tag.getCompound("Items"));
        }
        energyStored = tag.getLong("Energy");
        currentGenPerTick = tag.getLong("GenPerTick");
    }

    /**
     * The update tag reuses the full save, so clients receive the inventory, energy and rate.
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

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.seltanix.solar_generator");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new SolarGeneratorMenu(containerId, playerInventory, this);
    }
}
