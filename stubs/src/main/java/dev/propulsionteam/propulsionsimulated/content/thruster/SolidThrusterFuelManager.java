// Stand-in for Propulsion Simulated's SolidThrusterFuelManager: the solid fuels and how hard each pushes.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SolidThrusterFuelManager {
    public record FuelProperties(float thrustMultiplier) {
    }

    private SolidThrusterFuelManager() {
    }

    /** The fuel's properties, or null when the stack burns in no thruster. */
    public static FuelProperties getProperties(ItemStack stack) {
        return stack.is(Items.COAL) ? new FuelProperties(1.0f) : null;
    }
}
