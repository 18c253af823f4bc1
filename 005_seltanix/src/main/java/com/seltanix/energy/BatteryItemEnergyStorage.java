package com.seltanix.energy;

import com.seltanix.data.BatteryData;
import com.seltanix.data.UpgradeTiers;
import com.seltanix.item.StorageUpgradeItem;
import com.seltanix.registry.ModDataComponents;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Exposes Seltanix Battery item energy storage (Long -> clamped to int for capability).
 * Uses ItemStack-based storage with a Storage Upgrade item (slot 0 of battery).
 */
public class BatteryItemEnergyStorage implements IEnergyStorage
{
    private final ItemStack batteryStack;

    public BatteryItemEnergyStorage(ItemStack batteryStack)
    {
        this.batteryStack = batteryStack;
    }
    
    /**
     * Get the storage tier from the installed Storage Upgrade item.
     * @return Tier level (0=Basic, 1=Advanced, 2=Matter), or -1 if no upgrade installed
     */
    public int getStorageTier()
    {
        ItemStack storageItem = this.getStorageStack();
        if (storageItem.isEmpty()) return -1;
        if (storageItem.getItem() instanceof StorageUpgradeItem upgrade)
        {
            return upgrade.getTier();
        }
        return -1;
    }
    
    private ItemStack getStorageStack()
    {
        BatteryData data = this.batteryStack.getOrDefault(ModDataComponents.BATTERY_DATA.get(), BatteryData.empty());
        List<ItemStack> items = data.items();
        // Slot 0 holds the storage upgrade; an empty list gives EMPTY and the base capacity.
        if (items.isEmpty() || 0 >= items.size()) return ItemStack.EMPTY;
        return items.get(0);
    }
    
    /**
     * Get the max energy capacity in FE from storage upgrade tier and stack size.
     */
    public long getMaxEnergyStoredLong()
    {
        // Without an upgrade the battery still holds 10M FE. With one, batteryCapacityFor
        // multiplies at least once, e.g. a tier 0 single item gives 20M.
        final long baseFECapacity = 10_000_000L;  // 10M FE base capacity
        ItemStack storageItem = this.getStorageStack();
        if (storageItem.isEmpty()) return baseFECapacity;
        if (storageItem.getItem() instanceof StorageUpgradeItem upgrade)
        {
            return UpgradeTiers.batteryCapacityFor(baseFECapacity, upgrade.getTier(), storageItem.getCount());
        }
        return baseFECapacity;
    }

    public long getEnergyStoredLong()
    {
        BatteryData data = this.batteryStack.getOrDefault(ModDataComponents.BATTERY_DATA.get(), BatteryData.empty());
        // The lower clamp at 0 also hides negative stored values.
        return Math.max(0, Math.min(data.energy(), this.getMaxEnergyStoredLong()));
    }

    private void setEnergyStoredLong(long value)
    {
        BatteryData data = this.batteryStack.getOrDefault(ModDataComponents.BATTERY_DATA.get(), BatteryData.empty());
        long clamped = Math.max(0L, Math.min(value, this.getMaxEnergyStoredLong()));
        this.batteryStack.set(ModDataComponents.BATTERY_DATA.get(), data.withEnergy(clamped));
    }
    
    /**
     * Get per-tick transfer rate based on max storage capacity.
     * Import scales with storage: 0.1% of max capacity per tick.
     */
    public long getTransferRatePerTick()
    {
        long maxEnergy = this.getMaxEnergyStoredLong();
        // 0.1% of max capacity, minimum 1 FE/tick
        return Math.max(1L, Math.round(maxEnergy * 0.001));
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate)
    {
        long cap = this.getTransferRatePerTick();
        long current = this.getEnergyStoredLong();
        long max = this.getMaxEnergyStoredLong();
        
        long toReceive = Math.min((long) maxReceive, cap);
        // Both limits are applied before the write; setEnergyStoredLong clamps to capacity again.
        toReceive = Math.min(toReceive, max - current);
        
        if (toReceive <= 0) return 0;
        if (!simulate) this.setEnergyStoredLong(current + toReceive);
        
        return (int) Math.min(toReceive, Integer.MAX_VALUE);
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate)
    {
        long cap = this.getTransferRatePerTick();
        long current = this.getEnergyStoredLong();
        
        long toExtract = Math.min((long) maxExtract, cap);
        toExtract = Math.min(toExtract, current);
        
        if (toExtract <= 0) return 0;
        if (!simulate) this.setEnergyStoredLong(current - toExtract);
        
        return (int) Math.min(toExtract, Integer.MAX_VALUE);
    }

    @Override
    public int getEnergyStored()
    {
        return (int) Math.min(this.getEnergyStoredLong(), Integer.MAX_VALUE);
    }

    @Override
    public int getMaxEnergyStored()
    {
        return (int) Math.min(this.getMaxEnergyStoredLong(), Integer.MAX_VALUE);
    }

    @Override
    public boolean canExtract() { return true; }

    @Override
    public boolean canReceive() { return true; }
}
