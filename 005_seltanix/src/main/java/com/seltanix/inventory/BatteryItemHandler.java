package com.seltanix.inventory;

import com.seltanix.block.SeltanixBatteryBlockEntity;
import com.seltanix.item.StorageUpgradeItem;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 2-slot backing inventory for a placed {@link SeltanixBatteryBlockEntity}; the same layout as
 * {@link BatteryItemStackHandler}, which backs the battery item.
 *
 * Layout:
 *   0  Storage upgrade slot (sets the battery's capacity)
 *   1  Battery slot (any item energy storage that can receive energy)
 */
public class BatteryItemHandler extends ItemStackHandler {

    private final SeltanixBatteryBlockEntity be;

    public BatteryItemHandler(SeltanixBatteryBlockEntity be) {
        super(SeltanixBatteryBlockEntity.SLOT_COUNT);
        this.be = be;
    }

    @Override
    protected void onContentsChanged(int slot) {
        super.onContentsChanged(slot);
        // The capacity is read from slot 0, so clients need the change to show the right maximum.
        be.setChanged();
        be.syncToClients();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Only storage upgrades go in slot 0. Any slot index other than the two known ones accepts
        // nothing.
        if (slot == SeltanixBatteryBlockEntity.STORAGE_UPGRADE_SLOT) return stack.getItem() instanceof StorageUpgradeItem;
        if (slot == SeltanixBatteryBlockEntity.CHARGE_SLOT) {
            // Refuses items with no energy capability and items whose storage can't receive.
            IEnergyStorage handler = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            return handler != null && handler.canReceive();
        }
        return false;
    }

    @Override
    public int getSlotLimit(int slot) {
        if (slot == SeltanixBatteryBlockEntity.STORAGE_UPGRADE_SLOT) return 8;  // upgrade chip slot: up to 8
        // The item's own max stack size still caps both limits.
        return 1; // battery slot: 1
    }
}
