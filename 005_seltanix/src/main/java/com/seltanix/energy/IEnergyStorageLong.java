/*
 * Declares readers for stored and maximum energy as longs, beyond int range.
 */
package com.seltanix.energy;

public interface IEnergyStorageLong
{
    long getEnergyStoredLong();
    long getMaxEnergyStoredLong();
}
