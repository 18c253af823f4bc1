// Stand-in for AE2's IAEItemPowerStorage: an item that stores AE power.
package appeng.api.implementations.items;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import net.minecraft.world.item.ItemStack;

public interface IAEItemPowerStorage {
    /** Stores up to amount AE; returns the part that did not fit. */
    double injectAEPower(ItemStack stack, double amount, Actionable mode);

    /** Takes up to amount AE out; returns what was taken. */
    double extractAEPower(ItemStack stack, double amount, Actionable mode);

    double getAEMaxPower(ItemStack stack);

    double getAECurrentPower(ItemStack stack);

    /** Whether chargers may fill it (WRITE) and tools draw on it (READ). */
    AccessRestriction getPowerFlow(ItemStack stack);
}
