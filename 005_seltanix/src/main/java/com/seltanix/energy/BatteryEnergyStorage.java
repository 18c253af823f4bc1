/*
 * Adapts the battery block entity to the int energy capability. Both insert and extract are
 * limited per call by the entity's transfer rate. Receiving is also bounded by free space and
 * extracting by the stored amount. Values are kept as longs until the final narrowing.
 */
package com.seltanix.energy;

import com.seltanix.block.SeltanixBatteryBlockEntity;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Exposes Seltanix Battery block energy (long) as NeoForge IEnergyStorage (clamped to int).
 */
public class BatteryEnergyStorage implements IEnergyStorage
{
    private final SeltanixBatteryBlockEntity be;

    public BatteryEnergyStorage(SeltanixBatteryBlockEntity be)
    {
        this.be = be;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate)
    {
        long cap = this.be.getTransferRatePerTick();
        long current = this.be.getEnergyStoredLong();
        long max = this.be.getMaxEnergyStoredLong();
        
        // Takes the smallest of the offer, the rate and the free space. With cap 50, stored 980,
        // max 1000 and an offer of 100, min(100, 50) gives 50, then min(50, 20) gives 20.
        long toReceive = Math.min((long) maxReceive, cap);
        toReceive = Math.min(toReceive, max - current);
        
        // When the battery is full, space is zero or less, so this returns 0 and leaves stored
        // energy untouched.
        if (toReceive <= 0) return 0;
        // A simulated call still returns the amount that would move, without changing storage.
        if (!simulate) this.be.setEnergyStoredLong(current + toReceive);
        
        return (int) Math.min(toReceive, Integer.MAX_VALUE);
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate)
    {
        long cap = this.be.getTransferRatePerTick();
        long current = this.be.getEnergyStoredLong();
        
        long toExtract = Math.min((long) maxExtract, cap);
        // Extraction is capped by the rate and the stored amount: cap 50, stored 30, request 100
        // yields 30.
        toExtract = Math.min(toExtract, current);
        
        if (toExtract <= 0) return 0;
        if (!simulate) this.be.setEnergyStoredLong(current - toExtract);
        
        return (int) Math.min(toExtract, Integer.MAX_VALUE);
    }

    @Override
    public int getEnergyStored()
    {
        return (int) Math.min(this.be.getEnergyStoredLong(), Integer.MAX_VALUE);
    }

    @Override
    public int getMaxEnergyStored()
    {
        return (int) Math.min(this.be.getMaxEnergyStoredLong(), Integer.MAX_VALUE);
    }

    @Override
    public boolean canExtract() { return true; }

    @Override
    public boolean canReceive() { return true; }
}
