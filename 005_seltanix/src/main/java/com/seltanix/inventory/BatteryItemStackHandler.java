/*
 * Exposes a battery item's two inner slots as an item handler and mirrors them into the stack's
 * battery data component. The constructor loads the slots from the component. Every later change
 * writes a fresh snapshot of both slots back to that component. Slot 0 takes storage upgrades, up
 * to 8, and slot 1 takes one item that offers a receivable energy capability.
 */
package com.seltanix.inventory;

import com.seltanix.data.BatteryData;
import com.seltanix.item.StorageUpgradeItem;
import com.seltanix.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 2-slot backing inventory for a battery item stack.
 *
 * Layout:
 *   0  Storage upgrade slot
 *   1  Battery slot (any item energy storage that can receive energy)
 *
 * All slot mutations write back to {@link BatteryData} on the owning ItemStack.
 */
public class BatteryItemStackHandler extends ItemStackHandler {

    private final ItemStack batteryStack;
    /**
     * While this is true, change notifications skip the write-back to the stack.
     */
    private boolean loading = false;

    public BatteryItemStackHandler(ItemStack batteryStack) {
        super(2);
        this.batteryStack = batteryStack;
        loadFromStack();
    }

    private void loadFromStack() {
        loading = true;
        try {
            BatteryData data = batteryStack.getOrDefault(
                    ModDataComponents.BATTERY_DATA.get(), BatteryData.empty());
            List<ItemStack> items = data.items();
            for (int i = 0; i < 2 && i < items.size(); i++) {
                // setStackInSlot fires onContentsChanged; the loading flag keeps that from
                // rewriting the component it is reading. Entries beyond slot 1 are ignored.
                setStackInSlot(i, items.get(i).copy());
            }
        } finally {
            // Reset in finally so a failed load cannot leave write-back switched off for good.
            loading = false;
        }
    }

    @Override
    protected void onContentsChanged(int slot) {
        super.onContentsChanged(slot);
        if (loading) return;
        // The existing component is read so that only its item list is replaced and its other
        // values are kept.
        BatteryData current = batteryStack.getOrDefault(
                ModDataComponents.BATTERY_DATA.get(), BatteryData.empty());
        List<ItemStack> snapshot = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            // Copies keep the stored component from sharing stack objects with the live handler.
            snapshot.add(getStackInSlot(i).copy());
        }
        batteryStack.set(ModDataComponents.BATTERY_DATA.get(), current.withItems(snapshot));
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        if (slot == 0) return stack.getItem() instanceof StorageUpgradeItem;
        if (slot == 1) {
            // An item with no energy capability yields null and is refused, as is storage that
            // cannot receive energy.
            IEnergyStorage handler = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            return handler != null && handler.canReceive();
        }
        return false;
    }

    @Override
    public int getSlotLimit(int slot) {
        if (slot == 0) return 8;  // upgrade chip slot: up to 8
        // Every slot other than 0 is capped at one item.
        return 1; // battery slot: 1
    }
}
