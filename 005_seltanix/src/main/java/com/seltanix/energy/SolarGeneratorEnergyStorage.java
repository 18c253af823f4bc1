/*
 * Exposes a solar generator block entity as an energy capability that can only be drawn from. Each
 * call may take up to everything stored, with no per-tick cap, and any offered energy is refused.
 */
package com.seltanix.energy;

import com.seltanix.block.SolarGeneratorBlockEntity;

import net.neoforged.neoforge.energy.IEnergyStorage;

public class SolarGeneratorEnergyStorage implements IEnergyStorage
{
    private final SolarGeneratorBlockEntity be;

    public SolarGeneratorEnergyStorage(SolarGeneratorBlockEntity be)
    {
        this.be = be;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate)
    {
        return 0; // Cannot receive
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate)
    {
        long stored = be.getEnergyStoredLong();
        // The request is bounded only by what is stored: stored 80 and a request of 100 yield 80.
        long toExtract = Math.min((long) maxExtract, stored);
        
        if (toExtract <= 0) return 0;
        // Only a real, non-simulated call writes the reduced amount back to the block entity.
        if (!simulate) be.setEnergyStoredLong(stored - toExtract);
        
        return (int) Math.min(toExtract, Integer.MAX_VALUE);
    }

    @Override
    public int getEnergyStored()
    {
        return (int) Math.min(be.getEnergyStoredLong(), Integer.MAX_VALUE);
    }

    @Override
    public int getMaxEnergyStored()
    {
        return (int) Math.min(be.getMaxEnergyStoredLong(), Integer.MAX_VALUE);
    }

    @Override
    public boolean canExtract()
    {
        return true;
    }

    @Override
    public boolean canReceive()
    {
        return false;
    }
}
