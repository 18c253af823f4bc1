/*
 * Runs an energy-powered assembling machine that also serves as a GeckoLib animatable and opens a
 * menu. Each server tick it builds an input from the eight input slots, resolves a recipe (cached
 * until a craft or invalidateRecipeCache), and spends a per-tick energy share to advance progress
 * until a craft takes one item from every non-empty input slot and adds the result to the output
 * slot. Upgrade stacks in the battery and upgrade slots are re-read on every call, so speed, cost
 * and capacity follow the slots live. Per-direction side modes, with the front face forced to OFF,
 * decide which neighbours receive pushed output. State changes go through setChangedAndSync, and
 * saving and client sync share one NBT format.
 */
package com.seltanix.block;

import com.seltanix.data.UpgradeTiers;
import com.seltanix.energy.AssemblerEnergyStorage;
import com.seltanix.inventory.AssemblerItemHandler;
import com.seltanix.item.EfficiencyUpgradeItem;
import com.seltanix.item.SpeedUpgradeItem;
import com.seltanix.item.StorageUpgradeItem;
import com.seltanix.menu.SeltanixAssemblerMenu;
import com.seltanix.recipe.AssemblingRecipe;
import com.seltanix.recipe.AssemblingRecipeInput;
import com.seltanix.registry.ModBlockEntities;
import com.seltanix.registry.ModRecipes;

import java.util.Arrays;
import java.util.Optional;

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
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Seltanix Assembler — block entity + GeckoLib animatable.
 *
 * Storage: 8 recipe inputs (0–7), 1 output (8), 1 battery (9),
 * and 2 universal upgrade slots (10–11).
 *
 * Energy: internal energy storage whose capacity grows with the
 * storage upgrade in the battery slot. The boost is re-read from the slot
 * each operation, so changing the upgrade item changes the cap instantly.
 *
 * Upgrades: speed upgrades shorten the processing time; efficiency upgrades
 * lower the energy cost per craft, down to a 5% floor.
 */
public class SeltanixAssemblerBlockEntity extends BlockEntity implements MenuProvider, GeoBlockEntity {

    /**
     * Inputs occupy indices 0 to INPUT_SLOT_COUNT-1, so OUTPUT_SLOT equals the input count and is
     * the first index after them.
     */
    public static final int INPUT_SLOT_COUNT = 8;
    public static final int OUTPUT_SLOT      = 8;
    public static final int BATTERY_SLOT     = 9;
    public static final int UPGRADE_SLOT_A   = 10;
    public static final int UPGRADE_SLOT_B   = 11;
    public static final int SLOT_COUNT       = 12;

    /**
     * The effective cap is this base plus the storage-upgrade bonus from the battery slot.
     */
    public static final long BASE_CAPACITY         = 8_000L;
    public static final long BASE_ENERGY_PER_CRAFT = 160_000L;
    public static final int  BASE_PROCESS_TICKS     = 200;

    /**
     * All six directions are listed, so only the front-face checks below exclude a side.
     */
    public static final Direction[] CONFIGURABLE_SIDES = {
            Direction.NORTH, Direction.SOUTH, Direction.EAST,
            Direction.WEST, Direction.UP, Direction.DOWN
    };

    private final AssemblerItemHandler  itemHandler   = new AssemblerItemHandler(this);
    private final AssemblerEnergyStorage energyStorage = new AssemblerEnergyStorage(this);

    /**
     * A removed storage upgrade does not lower this field; getEnergyStoredLong clamps it to the
     * current cap when read.
     */
    private long energyStored     = 0L;
    private int  progress         = 0;
    private int  requiredTicks    = BASE_PROCESS_TICKS;
    private long energyPerTick    = 0L;

    /**
     * Indexed by Direction.get3DDataValue().
     */
    private final AssemblerFaceMode[] sideModes = new AssemblerFaceMode[Direction.values().length];

    public float clientSweepFrac = 0f;

    /**
     * Holds the last matched recipe; cachedRecipeValid must also be true before it is reused.
     */
    @Nullable
    private AssemblingRecipe cachedRecipe;
    private boolean cachedRecipeValid;

    // ── GeckoLib ──────────────────────────────────────────────────────────────
    private final AnimatableInstanceCache cache;

    public SeltanixAssemblerBlockEntity(BlockPos pos, BlockState state) {
        super(
            ModBlockEntities.SELTANIX_ASSEMBLER.get(),
            pos, state
        );
        // Every side starts OFF until the player cycles it or NBT loads saved modes.
        Arrays.fill(sideModes, AssemblerFaceMode.OFF);
        this.cachedRecipeValid = false;
        this.cache = GeckoLibUtil.createInstanceCache(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers registered.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ── Dynamic upgrade stats ──────────────────────────────────────────────────

    private long bonusCapacity() {
        // Only a StorageUpgradeItem in the battery slot adds capacity, scaled by its tier and
        // stack count; anything else adds zero.
        ItemStack s = itemHandler.getStackInSlot(BATTERY_SLOT);
        if (s.getItem() instanceof StorageUpgradeItem u) return UpgradeTiers.storageForStack(u.getTier(), s.getCount());
        return 0L;
    }

    private int speedPercent() {
        // Sums speed bonuses from both upgrade slots with no upper bound, so two speed stacks
        // stack additively.
        int total = 0;
        ItemStack a = itemHandler.getStackInSlot(UPGRADE_SLOT_A);
        if (a.getItem() instanceof SpeedUpgradeItem u) total += UpgradeTiers.speedPercentForStack(u.getTier(), a.getCount());
        ItemStack b = itemHandler.getStackInSlot(UPGRADE_SLOT_B);
        if (b.getItem() instanceof SpeedUpgradeItem u) total += UpgradeTiers.speedPercentForStack(u.getTier(), b.getCount());
        return total;
    }

    private int efficiencyPercent() {
        // Sums efficiency from both upgrade slots, capped at 100 so the cost multiplier below
        // never goes negative.
        int total = 0;
        ItemStack a = itemHandler.getStackInSlot(UPGRADE_SLOT_A);
        if (a.getItem() instanceof EfficiencyUpgradeItem u) total += UpgradeTiers.efficiencyPercentForStack(u.getTier(), a.getCount());
        ItemStack b = itemHandler.getStackInSlot(UPGRADE_SLOT_B);
        if (b.getItem() instanceof EfficiencyUpgradeItem u) total += UpgradeTiers.efficiencyPercentForStack(u.getTier(), b.getCount());
        return Math.min(total, 100);
    }

    /**
     * Applies Efficiency reduction to base energy cost, with a 5% minimum floor
     * so no single recipe becomes permanently free.
     */
    private long applyEfficiency(long energyCost) {
        int eff        = efficiencyPercent();
        // Example: cost 1000 at 80% gives 200, above the floor of 50, so 200 is charged; at 100%
        // the result is 0, so the floor of 50 applies.
        double afterEff = energyCost * (1.0 - eff / 100.0);
        double floor    = energyCost * 0.05;
        // The outer max makes every craft cost at least 1: cost 10 at 100% gives a floor of 0.5,
        // which rounds to 1, and a cost of 0 also yields 1.
        return Math.max(1L, Math.round(Math.max(afterEff, floor)));
    }

    // ── Public tick-facing API ─────────────────────────────────────────────────

    public long getMaxEnergyStoredLong() { return BASE_CAPACITY + bonusCapacity(); }
    /**
     * Capacity is BASE_CAPACITY plus bonusCapacity(), recomputed each call.
     */
    public long getEnergyStoredLong()     { return Math.min(energyStored, getMaxEnergyStoredLong()); }

    public void setEnergyStoredLong(long value) {
        // Clamps to 0 up to the current cap, and only marks and syncs when the stored value
        // actually changes.
        long clamped = Math.max(0L, Math.min(value, getMaxEnergyStoredLong()));
        if (clamped != energyStored) { energyStored = clamped; setChangedAndSync(); }
    }

    public int  getProgress()      { return progress; }
    /**
     * Guards against a zero divisor or a zero progress bar on callers that read this value.
     */
    public int  getRequiredTicks() { return Math.max(1, requiredTicks); }
    public long getEnergyPerTick() { return energyPerTick; }

    // ── Side modes ─────────────────────────────────────────────────────────────

    private Direction frontFace() {
        // Falls back to NORTH when the block state has no FACING property.
        BlockState s = getBlockState();
        return s.hasProperty(SeltanixAssemblerBlock.FACING)
                ? s.getValue(SeltanixAssemblerBlock.FACING) : Direction.NORTH;
    }

    public AssemblerFaceMode getSideMode(Direction side) {
        // The front face always reports OFF, whatever value is stored in sideModes for that index.
        if (side == frontFace()) return AssemblerFaceMode.OFF;
        return sideModes[side.get3DDataValue()];
    }

    public boolean isConfigurable(Direction side) {
        // Since CONFIGURABLE_SIDES holds all six directions, every non-front side is configurable.
        if (side == frontFace()) return false;
        for (Direction d : CONFIGURABLE_SIDES) if (d == side) return true;
        return false;
    }

    public static final int BUTTON_SIDE_MODE_BASE    = 0;
    public static final int BUTTON_SIDE_MODE_REVERSE = 100;

    public void cycleSideMode(Direction side, boolean forward) {
        // Requests for the front face are ignored, so its stored mode is not changed here.
        if (!isConfigurable(side)) return;
        int i = side.get3DDataValue();
        sideModes[i] = forward ? sideModes[i].next() : sideModes[i].previous();
        setChangedAndSync();
    }

    // ── Capability API ────────────────────────────────────────────────────────

    public AssemblerItemHandler getItemHandler()   { return itemHandler; }
    public IEnergyStorage       getEnergyStorage() { return energyStorage; }

    // ── Tick ──────────────────────────────────────────────────────────────────

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  SeltanixAssemblerBlockEntity be) {
        // Static entry point that forwards to the instance tick.
        be.tick(level, pos, state);
    }

    /**
     * Order per tick: resolve recipe, advance or reset progress, update the RUNNING block
     * property, then push output.
     */
    private void tick(Level level, BlockPos pos, BlockState state) {
        AssemblingRecipeInput input  = buildInput();
        AssemblingRecipe recipe  = resolveRecipe(level, input);

        boolean running = false;

        if (recipe != null) {
            // Recompute live each tick so slot changes take effect immediately
            requiredTicks = Math.max(1, Math.round((float) recipe.processingTicks() / (1f + speedPercent() / 100f)));
            long adjustedCost = applyEfficiency(recipe.energyCost());
            // Rounds up, so the per-tick energy times requiredTicks is never below the adjusted
            // cost: 160000 over 133 ticks gives 1204 per tick.
            energyPerTick = Math.max(1L, (long)Math.ceil((double) adjustedCost / (double) requiredTicks));

            ItemStack out = itemHandler.getStackInSlot(OUTPUT_SLOT);
            // The output must be empty or hold the same item and components with room for a full
            // result stack.
            boolean outputRoom = out.isEmpty()
                    || (ItemStack.isSameItemSameComponents(out, recipe.result())
                        && out.getCount() + recipe.result().getCount() <= out.getMaxStackSize());

            // When energy or output room is lacking, progress is held rather than reset, and
            // nothing is synced that tick.
            if (outputRoom && energyStored >= energyPerTick) {
                energyStored -= energyPerTick;
                progress++;
                running = true;
                // Uses >= so that, if a speed upgrade cuts requiredTicks below the current
                // progress, the craft happens on the next powered tick.
                if (progress >= requiredTicks) { craft(recipe); progress = 0; }
                setChangedAndSync();
            }
        } else if (progress != 0) {
            progress = 0; energyPerTick = 0; setChangedAndSync();
        } else {
            energyPerTick = 0;
        }

        // Runs every tick whether or not a craft advanced, so output is still pushed while the
        // machine is stalled.
        updateRunningState(level, pos, state, running);
        tryAutoIO(level, pos);
    }

    private void updateRunningState(Level level, BlockPos pos, BlockState state, boolean running) {
        // Writes the block state only when RUNNING differs, avoiding a block update on every tick.
        if (state.hasProperty(SeltanixAssemblerBlock.RUNNING)
                && state.getValue(SeltanixAssemblerBlock.RUNNING) != running) {
            level.setBlock(pos, state.setValue(SeltanixAssemblerBlock.RUNNING, running), Block.UPDATE_CLIENTS);
        }
    }

    private void tryAutoIO(Level level, BlockPos pos) {
        Direction front = frontFace();
        for (Direction dir : CONFIGURABLE_SIDES) {
            // The front face never pushes, even if a saved mode for it says PUSH.
            if (dir == front) continue;
            if (sideModes[dir.get3DDataValue()] == AssemblerFaceMode.PUSH) tryPushOutput(level, pos, dir);
        }
    }

    private void tryPushOutput(Level level, BlockPos pos, Direction dir) {
        ItemStack out = itemHandler.getStackInSlot(OUTPUT_SLOT);
        if (out.isEmpty()) return;
        // Asks the neighbour for its item handler on the face that touches this block.
        IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK,
                pos.relative(dir), dir.getOpposite());
        if (target == null) return;
        // Inserts a copy for real, not simulated; the remainder's count shows how much the
        // neighbour accepted.
        ItemStack remainder = ItemHandlerHelper.insertItemStacked(target, out.copy(), false);
        // The slot is replaced only when something moved, so a full or refusing neighbour leaves
        // the output untouched.
        if (remainder.getCount() != out.getCount()) itemHandler.setStackInSlot(OUTPUT_SLOT, remainder);
    }

    // ── Crafting ──────────────────────────────────────────────────────────────

    private void craft(AssemblingRecipe recipe) {
        // Removes exactly one item from each non-empty input slot, whatever the recipe lists.
        for (int i = 0; i < INPUT_SLOT_COUNT; i++) {
            ItemStack s = itemHandler.getStackInSlot(i);
            if (!s.isEmpty()) { s.shrink(1); itemHandler.setStackInSlot(i, s); }
        }
        ItemStack out = itemHandler.getStackInSlot(OUTPUT_SLOT);
        // Copies the recipe result so growing the output stack later never alters the recipe's own
        // stack.
        ItemStack result = recipe.result().copy();
        if (out.isEmpty()) itemHandler.setStackInSlot(OUTPUT_SLOT, result);
        else { out.grow(result.getCount()); itemHandler.setStackInSlot(OUTPUT_SLOT, out); }
        // The inputs just changed, so the next tick performs a fresh recipe lookup.
        cachedRecipeValid = false;
    }

    // ── Recipe lookup ─────────────────────────────────────────────────────────

    private AssemblingRecipeInput buildInput() {
        // Fixed at eight entries; empty slots appear as ItemStack.EMPTY.
        NonNullList<ItemStack> items = NonNullList.withSize(INPUT_SLOT_COUNT, ItemStack.EMPTY);
        for (int i = 0; i < INPUT_SLOT_COUNT; i++) items.set(i, itemHandler.getStackInSlot(i));
        return new AssemblingRecipeInput(items);
    }

    @Nullable
    private AssemblingRecipe resolveRecipe(Level level, AssemblingRecipeInput input) {
        // Empty inputs return null without touching the cache.
        if (input.isEmpty()) return null;
        // The cached recipe is reused only if it is still flagged valid and still matches the
        // current inputs.
        if (cachedRecipeValid && cachedRecipe != null && cachedRecipe.matches(input, level))
            return cachedRecipe;
        Optional<RecipeHolder<AssemblingRecipe>> found =
                level.getRecipeManager().getRecipeFor(ModRecipes.ASSEMBLING_TYPE.get(), input, level);
        // A failed lookup stores null and marks the cache invalid, so the next tick searches
        // again.
        cachedRecipe      = found.map(RecipeHolder::value).orElse(null);
        cachedRecipeValid = cachedRecipe != null;
        return cachedRecipe;
    }

    public void invalidateRecipeCache() { cachedRecipeValid = false; }

    // ── Sync ─────────────────────────────────────────────────────────────────

    public void syncContentsChanged() { setChangedAndSync(); }

    /**
     * setChanged flags the block entity for saving; the sync helper then pushes the state to
     * clients.
     */
    private void setChangedAndSync() {
        setChanged();
        com.seltanix.block.BlockEntitySync.syncToClients(this);
    }

    // ── Item drops ────────────────────────────────────────────────────────────

    public void dropContents(Level level, BlockPos pos) {
        // Covers all slots, including the output, battery and upgrade slots.
        for (int i = 0; i < itemHandler.getSlots(); i++) {
            ItemStack s = itemHandler.getStackInSlot(i);
            if (!s.isEmpty()) Block.popResource(level, pos, s);
        }
    }

    // ── NBT ──────────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items",          itemHandler.serializeNBT(registries));
        tag.putLong("Energy",     energyStored);
        tag.putInt("Progress",    progress);
        tag.putInt("RequiredTicks", requiredTicks);
        tag.putLong("EnergyPerTick", energyPerTick);
        int[] modes = new int[sideModes.length];
        // Side modes are stored as enum ordinals, one per direction index.
        for (int i = 0; i < sideModes.length; i++) modes[i] = sideModes[i].ordinal();
        tag.putIntArray("SideModes", modes);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The Items entry is optional, so a tag without it keeps the current inventory.
        if (tag.contains("Items")) itemHandler.deserializeNBT(registries, tag.getCompound("Items"));
        energyStored  = tag.getLong("Energy");
        progress      = tag.getInt("Progress");
        // A missing key falls back to the base time, and a stored value below 1 is raised to 1.
        requiredTicks = tag.contains("RequiredTicks") ? Math.max(1, tag.getInt("RequiredTicks")) : BASE_PROCESS_TICKS;
        energyPerTick = tag.getLong("EnergyPerTick");
        int[] modes = tag.getIntArray("SideModes");
        // A shorter or missing array leaves the remaining sides at their current modes.
        for (int i = 0; i < sideModes.length && i < modes.length; i++) {
            // Out-of-range ordinals are clamped to the first or last mode instead of throwing.
            int ord = Math.max(0, Math.min(modes[i], AssemblerFaceMode.values().length - 1));
            sideModes[i] = AssemblerFaceMode.values()[ord];
        }
        // Applied after loading so the front face is OFF even when saved data says otherwise.
        sideModes[frontFace().get3DDataValue()] = AssemblerFaceMode.OFF;
    }

    // ── Client sync ───────────────────────────────────────────────────────────

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, inventory included, so the client sees the same fields as
        // the server.
        CompoundTag tag = new CompoundTag(); saveAdditional(tag, registries); return tag;
    }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Client-side updates run through the same load path as world loading.
        loadAdditional(tag, registries);
    }

    // ── Menu ─────────────────────────────────────────────────────────────────

    @Override public Component getDisplayName() {
        return Component.translatable("container.seltanix.assembler");
    }
    @Nullable @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu is given this block entity directly and reads slots and energy from it.
        return new SeltanixAssemblerMenu(containerId, playerInventory, this);
    }
}
