package com.seltanix.energy;

import com.seltanix.data.AbilityCoreData;
import com.seltanix.data.UpgradeTiers;
import com.seltanix.item.StorageUpgradeItem;
import com.seltanix.registry.ModDataComponents;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Exposes ability core item energy storage (Long -> clamped to int for capability).
 * Uses ItemStack-based storage with a Storage Upgrade item (slot 0 of core).
 */
public class AbilityCoreEnergyStorage implements IEnergyStorage
{
    /**
     * Reads and writes go straight to this stack's data component, so changes show up on that same
     * stack.
     */
    private final ItemStack coreStack;

    public AbilityCoreEnergyStorage(ItemStack coreStack)
    {
        this.coreStack = coreStack;
    }

    public ItemStack getCoreStack()
    {
        return this.coreStack;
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
        AbilityCoreData core = this.coreStack.getOrDefault(ModDataComponents.ABILITY_CORE_DATA.get(), AbilityCoreData.empty());
        List<ItemStack> items = core.items();
        // Returns EMPTY when the item list is too short to hold the storage slot, so a fresh core
        // reports no upgrade.
        if (items.isEmpty() || UpgradeTiers.STORAGE_SLOT_INDEX >= items.size()) return ItemStack.EMPTY;
        return items.get(UpgradeTiers.STORAGE_SLOT_INDEX);
    }
    
    /**
     * Get the max energy capacity in FE from storage upgrade tier and stack size.
     */
    public long getMaxEnergyStoredLong()
    {
        ItemStack storageItem = this.getStorageStack();
        // With no storage upgrade the capacity is 0, so the core can hold no energy.
        if (storageItem.isEmpty()) return 0L;
        if (storageItem.getItem() instanceof StorageUpgradeItem upgrade)
        {
            int tier = upgrade.getTier();
            int stackCount = storageItem.getCount();
            return UpgradeTiers.storageForStack(tier, stackCount);
        }
        return 0L;
    }

    public long getEnergyStoredLong()
    {
        AbilityCoreData core = this.coreStack.getOrDefault(ModDataComponents.ABILITY_CORE_DATA.get(), AbilityCoreData.empty());
        // Stored energy is capped at the current capacity, so after removing or shrinking the
        // upgrade the excess is hidden and is dropped on the next write.
        return Math.min(core.energy(), this.getMaxEnergyStoredLong());
    }

    private void setEnergyStoredLong(long value)
    {
        AbilityCoreData core = this.coreStack.getOrDefault(ModDataComponents.ABILITY_CORE_DATA.get(), AbilityCoreData.empty());
        long clamped = Math.max(0L, Math.min(value, this.getMaxEnergyStoredLong()));
        this.coreStack.set(ModDataComponents.ABILITY_CORE_DATA.get(), core.withEnergy(clamped));
    }
    
    /**
     * Compute dynamic import/export per-tick throughput for the core based on its current max capacity.
     * Inserts and extracts beyond this cap are rejected.
     */
    public long getTransferRatePerTick()
    {
        long maxEnergy = this.getMaxEnergyStoredLong();
        return UpgradeTiers.transferRatePerTick(maxEnergy);
    }

    /**
     * Attempt to consume an exact amount of energy from this core. Returns true if the
     * requested amount was available and successfully removed.
     */
    public boolean consumeEnergy(long amount)
    {
        long current = this.getEnergyStoredLong();
        // A non-positive amount succeeds without reading or changing the stored energy.
        if (amount <= 0) return true;
        if (current < amount) return false;
        this.setEnergyStoredLong(current - amount);
        return true;
    }

    /**
     * Applies a one-tick charge to the core respecting the transfer cap per tick.
     * Returns the amount actually charged this tick.
     */
    public long chargeOneTick(long offeredAmount)
        {
        long cap = this.getTransferRatePerTick();
        // Only the per-tick cap limits this charge; unlike receiveEnergy, the result is a long and
        // is never cast to int.
        long tryCharge = Math.min(cap, offeredAmount);
        long current = this.getEnergyStoredLong();
        long maxEnergy = this.getMaxEnergyStoredLong();
        long newStored = Math.min(maxEnergy, current + tryCharge);
        long actuallyAdded = newStored - current;
        if (actuallyAdded > 0)
        {
            this.setEnergyStoredLong(newStored);
        }
        return actuallyAdded;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate)
    {
        long cap = this.getTransferRatePerTick();
        long current = this.getEnergyStoredLong();
        long maxEnergy = this.getMaxEnergyStoredLong();
        long space = maxEnergy - current;
        // maxReceive is widened to long before comparing, so the transfer cap and free space apply
        // without int overflow.
        long toAccept = Math.min(Math.min((long) maxReceive, cap), space);
        if (toAccept <= 0) return 0;
        if (!simulate) this.setEnergyStoredLong(current + toAccept);
        // The narrowing cast is safe since toAccept is at most maxReceive, an int.
        return (int) Math.min(toAccept, Integer.MAX_VALUE);
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate)
    {
        long cap = this.getTransferRatePerTick();
        long current = this.getEnergyStoredLong();
        long toExtract = Math.min(Math.min((long) maxExtract, cap), current);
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
    public boolean canExtract()
    {
        return true;
    }

    @Override
    public boolean canReceive()
    {
        return true;
    }
}
