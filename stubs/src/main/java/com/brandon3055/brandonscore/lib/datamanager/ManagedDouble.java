// Stand-in for Brandon's Core's ManagedDouble: a synced, saved double field of a tile.
package com.brandon3055.brandonscore.lib.datamanager;

/**
 * Only holds the value; Brandon's Core's field is saved and synced according to its data flags.
 */
public class ManagedDouble {
    private double value;

    public ManagedDouble(double value) {
        this.value = value;
    }

    public double get() {
        return value;
    }

    public void set(double value) {
        this.value = value;
    }

    public double add(double amount) {
        return value += amount;
    }

    public double subtract(double amount) {
        return value -= amount;
    }
}
