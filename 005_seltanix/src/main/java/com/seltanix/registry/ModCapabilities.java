/*
 * Registers the NeoForge capability providers through which other code reads energy and item
 * storage from this mod's blocks and items. A single static register call, run on the
 * RegisterCapabilitiesEvent, pairs each block entity or item type with a lambda for each
 * capability it exposes. Those lambdas return the block entity itself, one of its storage objects,
 * or a new wrapper around an item stack. A sided long-precision energy capability is created here
 * for blocks that store more than an int can hold. Registrations for the Curios and Draconic
 * Evolution integrations are added only when those mods are loaded.
 */
package com.seltanix.registry;

import com.seltanix.block.AssemblerFaceMode;
import com.seltanix.block.SeltanixAssemblerBlockEntity;
import com.seltanix.block.TransformerBlock;
import com.seltanix.compat.curios.SeltanixCuriosCompat;
import com.seltanix.compat.draconicevolution.DraconicEvolutionCompat;
import com.seltanix.energy.AbilityCoreEnergyStorage;
import com.seltanix.energy.BatteryItemEnergyStorage;
import com.seltanix.energy.IEnergyStorageLong;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Holds only static members and cannot be instantiated, so it works purely as a registration entry
 * point.
 */
public final class ModCapabilities {

    /** Long-precision energy storage capability for blocks. */
    public static final BlockCapability<IEnergyStorageLong, Direction> ENERGY_STORAGE_LONG =
            BlockCapability.createSided(
                    ResourceLocation.fromNamespaceAndPath("seltanix", "energy_storage_long"),
                    IEnergyStorageLong.class);

    /**
     * Shared stateless handler with zero slots. insertItem returns the offered stack unchanged, so
     * nothing is accepted, and extract always yields empty, so one instance can serve every closed
     * face.
     */
    private static final IItemHandler NO_ITEMS = new IItemHandler() {
        @Override public int getSlots() { return 0; }
        @Override public ItemStack getStackInSlot(int slot) { return ItemStack.EMPTY; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return stack; }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return 0; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
    };

    private ModCapabilities() {}

    /**
     * A face accepts items if it is configurable and its side mode is anything other than OFF; a face
     * set to OFF and the front are closed.
     */
    private static boolean isAssemblerFaceAccepting(SeltanixAssemblerBlockEntity be, Direction side) {
        return be.isConfigurable(side) && be.getSideMode(side) != AssemblerFaceMode.OFF;
    }

    /**
     * Each provider lambda runs on every capability query rather than once, so the lambdas only
     * look up or wrap existing objects, and a null side means an unsided query.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        // Module: Ability Core (itemized energy storage)
        event.registerItem(
                Capabilities.EnergyStorage.ITEM,
                (stack, ctx) -> new AbilityCoreEnergyStorage(stack),
                ModItems.ABILITY_CORE.get()
        );

        // Seltanix Assembler — faces that don't accept items expose an empty handler
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SELTANIX_ASSEMBLER.get(),
                (be, side) -> be.getEnergyStorage()
        );
        // A null side skips the face check and returns the full handler, so unsided lookups still
        // see the inventory. A face that does not accept items gets NO_ITEMS rather than null, so
        // neighbours find a capability with zero slots instead of none.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.SELTANIX_ASSEMBLER.get(),
                (be, side) -> (side != null && !isAssemblerFaceAccepting(be, side)) ? NO_ITEMS : be.getItemHandler()
        );

        // Solar Generator
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SOLAR_GENERATOR.get(),
                (be, side) -> be.getEnergyStorage()
        );
        // The same handler is returned for every side and for null, so there is no per-face
        // restriction here, unlike the assembler.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.SOLAR_GENERATOR.get(),
                (be, side) -> be.getItemHandler()
        );

        // Seltanix Generator
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.GENERATOR.get(),
                (be, side) -> be.getEnergyStorage()
        );
        // As with the solar generator, the handler ignores side entirely.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.GENERATOR.get(),
                (be, side) -> be.getItemHandler()
        );

        // Seltanix Battery (block + item)
        event.registerBlockEntity(
                ENERGY_STORAGE_LONG,
                ModBlockEntities.SELTANIX_BATTERY.get(),
                (be, side) -> be
        );
        // The battery answers both the long capability (the block entity itself) and plain FE
        // through getEnergyStorage, so callers of either interface reach the same block.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SELTANIX_BATTERY.get(),
                (be, side) -> be.getEnergyStorage()
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.SELTANIX_BATTERY.get(),
                (be, side) -> be.getItemHandler()
        );
        // A fresh BatteryItemEnergyStorage is built over the queried stack on each lookup.
        event.registerItem(
                Capabilities.EnergyStorage.ITEM,
                (stack, ctx) -> new BatteryItemEnergyStorage(stack),
                ModItems.SELTANIX_BATTERY.get()
        );

        // Seltanix Cable (long storage + FE transport storage)
        event.registerBlockEntity(
                ENERGY_STORAGE_LONG,
                ModBlockEntities.SELTANIX_CABLE.get(),
                (be, side) -> be
        );
        // FE queries on a cable return its transport storage rather than the block entity, while
        // long-precision queries above get the block entity itself.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.SELTANIX_CABLE.get(),
                (be, side) -> be.getTransportStorage()
        );

        // Curios compat capabilities
        if (ModList.get().isLoaded("curios")) {
            // The call sits behind the isLoaded check so the Curios compat class is only used when
            // Curios is present.
            SeltanixCuriosCompat.registerCapability(event);
        }

        // Transformer BE (FE) — only accessible from the front face
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.TRANSFORMER_BE.get(),
                (be, side) -> {
                    // Unsided queries (side null) bypass the facing check and always receive the
                    // block entity.
                    if (side != null) {
                        // For example, with FACING north only a query from the south side passes,
                        // and every other face returns null, which means no FE capability there.
                        Direction facing = be.getBlockState().getValue(
                                TransformerBlock.FACING);
                        // Front face = FACING.getOpposite()
                        if (side != facing.getOpposite()) return null;
                    }
                    return be;
                }
        );
        // Transformer BE (long) — all sides
        event.registerBlockEntity(
                ENERGY_STORAGE_LONG,
                ModBlockEntities.TRANSFORMER_BE.get(),
                (be, side) -> be
        );

        // Receiver — long precision only
        event.registerBlockEntity(
                ENERGY_STORAGE_LONG,
                ModBlockEntities.RECEIVER_BE.get(),
                (be, side) -> be
        );

        // Capacitor block — long-only
        event.registerBlockEntity(
                ENERGY_STORAGE_LONG,
                ModBlockEntities.CAPACITOR_BE.get(),
                (be, side) -> be
        );

        // Infused Capacitor block — long-only
        event.registerBlockEntity(
                ENERGY_STORAGE_LONG,
                ModBlockEntities.INFUSED_CAPACITOR_BE.get(),
                (be, side) -> be
        );

        // Railgun — FE storage + item handler
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.RAILGUN_BE.get(),
                (be, side) -> be
        );
        // The item handler comes from a field on the block entity rather than a getter, and it is
        // the same for every side.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.RAILGUN_BE.get(),
                (be, side) -> be.itemHandler
        );

        // Draconic Evolution registrations run last and only when that mod is loaded, so its
        // compat class is never touched otherwise.
        if (ModList.get().isLoaded("draconicevolution")) {
            DraconicEvolutionCompat.registerCapabilities(event);
        }
    }
}
