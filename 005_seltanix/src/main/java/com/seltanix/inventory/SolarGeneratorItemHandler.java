package com.seltanix.inventory;

import com.seltanix.block.BlockEntitySync;
import com.seltanix.block.SolarGeneratorBlockEntity;
import com.seltanix.item.DamageUpgradeItem;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 2-slot backing inventory for a {@link SolarGeneratorBlockEntity}.
 *
 * Layout:
 *   0  Power upgrade slot (damage chips multiply the output)
 *   1  Charge slot (any item energy storage that can receive energy)
 */
public class SolarGeneratorItemHandler extends ItemStackHandler {

    private final SolarGeneratorBlockEntity be;

    public SolarGeneratorItemHandler(SolarGeneratorBlockEntity be) {
        super(SolarGeneratorBlockEntity.SLOT_COUNT);
        this.be = be;
    }

    @Override
    protected void onContentsChanged(int slot) {
        super.onContentsChanged(slot);
        // Saves and pushes to clients on every slot change, including changes made by the block
        // entity itself.
        be.setChanged();
        BlockEntitySync.syncToClients(be);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Only damage upgrades count as power chips in this slot.
        if (slot == SolarGeneratorBlockEntity.POWER_UPGRADE_SLOT) return stack.getItem() instanceof DamageUpgradeItem;
        if (slot == SolarGeneratorBlockEntity.CHARGE_SLOT) {
            IEnergyStorage handler = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            return handler != null && handler.canReceive();
        }
        return false;
    }

    @Override
    public int getSlotLimit(int slot) {
        if (slot == SolarGeneratorBlockEntity.CHARGE_SLOT) return 1; // one item charges at a time
        // The upgrade slot keeps the default limit, capped by the item's stack size.
        return super.getSlotLimit(slot);
    }
}
