/*
 * Runs a fuel-burning energy generator on the server tick. Each tick it reads the speed-upgrade
 * multiplier and either starts burning one item from the fuel slot or drains the running burn
 * timer faster by that multiplier. While the timer runs it adds the upgraded rate to a 250,000
 * buffer. It then spends that buffer first on the item in the charge slot and then on adjacent
 * blocks, in that order. It keeps the block's BURNING property in step and syncs to clients only
 * when energy, rate or timer changed. The item handler and energy storage are built with this
 * instance and share its fields, and one tag serves both saving and client sync.
 */
package com.seltanix.block;

import com.seltanix.data.UpgradeTiers;
import com.seltanix.energy.GeneratorEnergyStorage;
import com.seltanix.inventory.GeneratorItemHandler;
import com.seltanix.item.SpeedUpgradeItem;
import com.seltanix.menu.GeneratorMenu;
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
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Generator block entity with GeckoLib animation.
 * Auto-burns fuel items in slot 1 and generates energy.
 */
public class GeneratorBlockEntity extends BlockEntity implements MenuProvider, GeoBlockEntity {
    /**
     * Per-instance GeckoLib animation state; no controllers are registered, so it only backs the
     * returned cache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Slot indices into the item handler: upgrades go in slot 0, fuel in slot 1 and an item to
     * charge in slot 2.
     */
    public static final int SPEED_UPGRADE_SLOT = 0;
    public static final int FUEL_SLOT = 1;
    public static final int CHARGE_SLOT = 2;
    public static final int SLOT_COUNT = 3;

    /** Base RF/t generated while burning (before upgrades). */
    public static final long BASE_GEN_PER_TICK = 40;
    /** Energy buffer capacity. */
    public static final long BASE_CAPACITY = 250_000;

    /**
     * Both wrappers are given this entity, so they read and change its fields rather than holding
     * state of their own.
     */
    private final GeneratorItemHandler itemHandler = new GeneratorItemHandler(this);
    private final GeneratorEnergyStorage energyStorage = new GeneratorEnergyStorage(this);

    /**
     * Raw buffer value; getEnergyStoredLong reports it capped at capacity, and setEnergyStoredLong
     * clamps it to 0..capacity.
     */
    private long energyStored = 0;
    private long currentGenPerTick = 0;
    private long burnTicks = 0; // total ticks for the current fuel item
    /**
     * A double because each tick subtracts the fractional multiplier rather than 1; any value
     * above zero counts as burning.
     */
    private double burnTicksRemaining = 0;

    public GeneratorBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.GENERATOR.get(), pos, blockState);
    }

    // === GeckoLib ===

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // === Upgrade multiplier (applies to gen rate and fuel burn speed) ===

    private double genMultiplier() {
        // Upgrade percent for the tier and stack size becomes a factor, e.g. 50 percent gives 1.0
        // + 50 / 100.0 = 1.5; an empty or non-upgrade slot gives 1.0.
        ItemStack stack = itemHandler.getStackInSlot(SPEED_UPGRADE_SLOT);
        if (stack.getItem() instanceof SpeedUpgradeItem upgrade) {
            int percent = UpgradeTiers.speedPercentForStack(upgrade.getTier(), stack.getCount());
            return 1.0 + percent / 100.0;
        }
        return 1.0;
    }

    // === Energy accessors (long precision) ===

    public long getMaxEnergyStoredLong() {
        return BASE_CAPACITY;
    }

    public long getEnergyStoredLong() {
        // Capped on read because loadAdditional stores the saved value without clamping.
        return Math.min(energyStored, getMaxEnergyStoredLong());
    }

    public void setEnergyStoredLong(long value) {
        // Clamps into 0..BASE_CAPACITY and only marks changed and syncs when the stored value
        // actually moves.
        long clamped = Math.max(0, Math.min(value, getMaxEnergyStoredLong()));
        if (clamped != energyStored) {
            energyStored = clamped;
            setChangedAndSync();
        }
    }

    public long getCurrentGenPerTick() {
        return currentGenPerTick;
    }

    public long getBurnTicks() {
        return burnTicks;
    }

    public double getBurnTicksRemaining() {
        return burnTicksRemaining;
    }

    public boolean isBurning() {
        return burnTicksRemaining > 0;
    }

    // === Capabilities ===

    public GeneratorItemHandler getItemHandler() {
        return itemHandler;
    }

    public IEnergyStorage getEnergyStorage() {
        return energyStorage;
    }

    // === Tick ===

    public static void serverTick(Level level, BlockPos pos, BlockState state, GeneratorBlockEntity be) {
        // Static entry point for the block's ticker; it just forwards to the instance.
        be.tick(level, pos, state);
    }

    /**
     * One tick with no upgrade on a 1600-tick fuel: the start tick and the next 1599 drains
     * generate 40 each, and the drain to 0 generates nothing, so 64,000 total. At 1.5 the rate is
     * 60 and 1067 ticks generate, which gives 64,020 in fewer ticks.
     */
    private void tick(Level level, BlockPos pos, BlockState state) {
        double multiplier = genMultiplier();

        // Snapshot pre-change values.
        long beforeEnergy = energyStored;
        long beforeGen = currentGenPerTick;
        double beforeBurn = burnTicksRemaining;

        // Start burning a new fuel item if we aren't currently on one.
        if (burnTicksRemaining <= 0) {
            // A timer that is 0 or lower ends the item, and the next fuel item is pulled on this
            // tick without draining the new timer.
            ItemStack fuel = itemHandler.getStackInSlot(FUEL_SLOT);
            // Burn time comes from the item's smelting fuel value; an empty slot or a non-fuel
            // item gives 0, so the generator stays idle.
            int burnTime = fuel.isEmpty() ? 0 : fuel.getBurnTime(RecipeType.SMELTING);
            if (burnTime > 0) {
                burnTicks = burnTime;
                burnTicksRemaining = burnTime;
                // Consumes exactly one item directly from the slot's stack once its burn time is
                // recorded.
                fuel.shrink(1);
            }
        } else {
            // Speed upgrade drains the burn timer at an accelerated rate.
            burnTicksRemaining = Math.max(0, burnTicksRemaining - multiplier);
        }

        // Generation only happens while a fuel timer is running.
        currentGenPerTick = isBurning() ? Math.round(BASE_GEN_PER_TICK * multiplier) : 0;
        // Adds the rounded rate, e.g. round(40 * 1.5) = 60, capped at BASE_CAPACITY so a full
        // buffer wastes the surplus.
        if (currentGenPerTick > 0) {
            energyStored = Math.min(getMaxEnergyStoredLong(), energyStored + currentGenPerTick);
        }

        // Charge item in slot 2
        chargeHeldItem();

        // Push energy to adjacent capabilities
        pushEnergyToNeighbors(level, pos);

        // Called every tick, but the block state is only rewritten when the flag differs.
        updateBurningState(level, pos, state, isBurning());

        // The snapshot was taken before generating, charging and pushing, so any net change from
        // the three steps triggers one save and sync.
        if (energyStored != beforeEnergy || currentGenPerTick != beforeGen || beforeBurn != burnTicksRemaining) {
            setChangedAndSync();
        }
    }

    /**
     * Runs before neighbour pushing, so the held item gets first claim on the buffer each tick.
     */
    private void chargeHeldItem() {
        if (energyStored <= 0) return;
        ItemStack stack = itemHandler.getStackInSlot(CHARGE_SLOT);
        if (stack.isEmpty()) return;
        IEnergyStorage itemEnergy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        if (itemEnergy == null || !itemEnergy.canReceive()) return;

        // Caps the offer to int range before the cast so a large long cannot wrap negative.
        int toSend = (int) Math.min(energyStored, Integer.MAX_VALUE);
        // A real (non-simulated) transfer, so only the amount the item reports as accepted is
        // taken from the buffer.
        int accepted = itemEnergy.receiveEnergy(toSend, false);
        if (accepted > 0) {
            energyStored -= accepted;
        }
    }

    /**
     * Neighbours are offered energy in Direction.values() order, so earlier sides can take
     * everything before later ones are asked.
     */
    private void pushEnergyToNeighbors(Level level, BlockPos pos) {
        if (energyStored <= 0) return;
        for (Direction dir : Direction.values()) {
            if (energyStored <= 0) break;
            // Asks the neighbouring block for its energy capability on the face that touches this
            // block.
            IEnergyStorage target = level.getCapability(
                    Capabilities.EnergyStorage.BLOCK,
                    pos.relative(dir),
                    dir.getOpposite()
            );
            if (target == null || !target.canReceive()) continue;
            int toSend = (int) Math.min(energyStored, Integer.MAX_VALUE);
            int accepted = target.receiveEnergy(toSend, false);
            if (accepted > 0) {
                energyStored -= accepted;
            }
        }
    }

    /**
     * Skips states without a BURNING property and leaves the block alone when the flag already
     * matches, avoiding a block update each tick.
     */
    private void updateBurningState(Level level, BlockPos pos, BlockState state, boolean burning) {
        if (state.hasProperty(GeneratorBlock.BURNING) && state.getValue(GeneratorBlock.BURNING) != burning) {
            level.setBlock(pos, state.setValue(GeneratorBlock.BURNING, burning), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Marks the chunk for saving and then hands this entity to BlockEntitySync for the client
     * update.
     */
    private void setChangedAndSync() {
        setChanged();
        BlockEntitySync.syncToClients(this);
    }

    /**
     * Spawns every non-empty slot's stack as a dropped item at the position.
     */
    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < itemHandler.getSlots(); i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            if (!stack.isEmpty()) {
                Block.popResource(level, pos, stack);
            }
        }
    }

    // === NBT ===

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Saves the timers and current rate as well as energy and items, so a reload resumes a
        // fuel item mid-burn.
        super.saveAdditional(tag, registries);
        tag.put("Items", itemHandler.serializeNBT(registries));
        tag.putLong("Energy", energyStored);
        tag.putLong("GenPerTick", currentGenPerTick);
        tag.putLong("BurnTicks", burnTicks);
        tag.putDouble("BurnTicksRemaining", burnTicksRemaining);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Items are only read when the key exists; missing numeric keys read as 0, leaving an
        // empty, idle generator.
        if (tag.contains("Items")) {
            itemHandler.deserializeNBT(registries, tag.getCompound("Items"));
        }
        energyStored = tag.getLong("Energy");
        currentGenPerTick = tag.getLong("GenPerTick");
        burnTicks = tag.getLong("BurnTicks");
        burnTicksRemaining = tag.getDouble("BurnTicksRemaining");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The client update tag reuses the full save, so clients receive items, energy and timers
        // alike.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Client-side handling just loads the same fields saveAdditional wrote.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    // === MenuProvider ===

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.seltanix.generator");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu is given this entity directly, so it works on the live item handler and energy
        // values.
        return new GeneratorMenu(containerId, playerInventory, this);
    }
}
