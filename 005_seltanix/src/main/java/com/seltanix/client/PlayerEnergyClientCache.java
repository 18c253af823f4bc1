/*
 * Holds the last stored energy, capacity and per-tick generation values pushed to the client, all
 * zero until the first update, for client code to read through static getters.
 */
package com.seltanix.client;

public final class PlayerEnergyClientCache {
	private static volatile long storedEnergy = 0L;
	private static volatile long capacity = 0L;
	private static volatile long generationPerTick = 0L;

	private PlayerEnergyClientCache() {}

	public static void update(long newStoredEnergy, long newCapacity, long newGenerationPerTick) {
		storedEnergy = newStoredEnergy;
		capacity = newCapacity;
		generationPerTick = newGenerationPerTick;
	}

	public static long storedEnergy() {
		return storedEnergy;
	}

	public static long capacity() {
		return capacity;
	}

	public static long generationPerTick() {
		return generationPerTick;
	}
}
