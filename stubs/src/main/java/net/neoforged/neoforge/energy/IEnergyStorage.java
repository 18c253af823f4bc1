// Stand-in for NeoForge's IEnergyStorage: a store of Forge Energy (FE) that others fill or drain.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Adds up to maxReceive FE (only pretends when simulate); returns how much was taken. */
    int receiveEnergy(int maxReceive, boolean simulate);

    /** Takes up to maxExtract FE (only pretends when simulate); returns how much was given. */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
