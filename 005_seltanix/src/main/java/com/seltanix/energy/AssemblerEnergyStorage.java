/*
 * Wraps an assembler block entity as an energy capability that only takes energy in. It reads and
 * writes the entity's long counters and reports them narrowed to int.
 */
package com.seltanix.energy;

import com.seltanix.block.SeltanixAssemblerBlockEntity;

import net.neoforged.neoforge.energy.IEnergyStorage;

public class AssemblerEnergyStorage implements IEnergyStorage
{
    private final SeltanixAssemblerBlockEntity be;

    public AssemblerEnergyStorage(SeltanixAssemblerBlockEntity be)
    {
        this.be = be;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate)
    {
        long max = be.getMaxEnergyStoredLong();
        long stored = be.getEnergyStoredLong();
        long space = max - stored;
        // There is no per-tick cap here, only free space: max 1000, stored 900, offered 500
        // accepts 100.
        long toReceive = Math.min((long) maxReceive, space);
        
        // A full or overfull store makes space zero or negative, so nothing is written and 0 is
        // returned.
        if (toReceive <= 0) return 0;
        if (!simulate) be.setEnergyStoredLong(stored + toReceive);
        
        return (int) Math.min(toReceive, Integer.MAX_VALUE);
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate)
    {
        return 0; // Cannot extract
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
        return false;
    }

    @Override
    public boolean canReceive()
    {
        return true;
    }
}
