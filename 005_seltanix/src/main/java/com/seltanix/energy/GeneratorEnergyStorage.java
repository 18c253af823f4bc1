/*
 * Exposes a generator block entity as an energy capability that can only be drawn from. A caller
 * may take up to everything stored in one call, with no rate cap, and every insert is refused.
 */
package com.seltanix.energy;

import com.seltanix.block.GeneratorBlockEntity;

import net.neoforged.neoforge.energy.IEnergyStorage;

public class GeneratorEnergyStorage implements IEnergyStorage
{
    private final GeneratorBlockEntity be;

    public GeneratorEnergyStorage(GeneratorBlockEntity be)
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
        // With stored 200 and a request of 500, this gives 200 and leaves the generator at 0.
        long toExtract = Math.min((long) maxExtract, stored);
        
        if (toExtract <= 0) return 0;
        // Only a real, non-simulated call lowers the stored amount; a simulated call just reports
        // it.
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
