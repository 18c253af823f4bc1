package com.seltanix.inventory;

import com.seltanix.block.BlockEntitySync;
import com.seltanix.block.GeneratorBlockEntity;
import com.seltanix.item.SpeedUpgradeItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 3-slot backing inventory for a {@link GeneratorBlockEntity}.
 *
 * Layout:
 *   0  Speed upgrade slot (speed chips stack to their useful maximum on their own)
 *   1  Fuel slot (anything with a furnace burn time)
 *   2  Charge slot (any item energy storage that can receive energy)
 */
public class GeneratorItemHandler extends ItemStackHandler {

    private final GeneratorBlockEntity be;

    public GeneratorItemHandler(GeneratorBlockEntity be) {
        super(GeneratorBlockEntity.SLOT_COUNT);
        this.be = be;
    }

    @Override
    protected void onContentsChanged(int slot) {
        super.onContentsChanged(slot);
        // Saves the change and shows it to clients, whose screen reads the slots through the menu.
        be.setChanged();
        BlockEntitySync.syncToClients(be);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Each slot admits only its own kind. The menu's shift-click routing depends on these
        // checks to send each item to the right slot.
        if (slot == GeneratorBlockEntity.SPEED_UPGRADE_SLOT) return stack.getItem() instanceof SpeedUpgradeItem;
        // The same burn time the block entity burns by, so nothing sits in the slot unburnable.
        if (slot == GeneratorBlockEntity.FUEL_SLOT) return stack.getBurnTime(RecipeType.SMELTING) > 0;
        if (slot == GeneratorBlockEntity.CHARGE_SLOT) {
            // Refuses items with no energy capability and storages that can't receive.
            IEnergyStorage handler = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            return handler != null && handler.canReceive();
        }
        return false;
    }

    @Override
    public int getSlotLimit(int slot) {
        if (slot == GeneratorBlockEntity.CHARGE_SLOT) return 1; // one item charges at a time
        // Fuel and upgrade slots keep the default limit of 64, still capped by each item's stack
        // size.
        return super.getSlotLimit(slot);
    }
}
