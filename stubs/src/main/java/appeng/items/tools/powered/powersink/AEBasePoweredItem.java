// Stand-in for AE2's AEBasePoweredItem: an item with an AE battery kept on the stack, its size from a supplier, and
// a charge bar.
package appeng.items.tools.powered.powersink;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.implementations.items.IAEItemPowerStorage;
import appeng.core.definitions.AEComponents;
import appeng.items.AEBaseItem;
import net.minecraft.world.item.ItemStack;

import java.util.function.DoubleSupplier;

public abstract class AEBasePoweredItem extends AEBaseItem implements IAEItemPowerStorage {
    private final DoubleSupplier powerCapacity;

    public AEBasePoweredItem(DoubleSupplier powerCapacity, Properties properties) {
        super(properties);
        this.powerCapacity = powerCapacity;
    }

    @Override
    public double getAEMaxPower(ItemStack stack) {
        return powerCapacity.getAsDouble();
    }

    @Override
    public double getAECurrentPower(ItemStack stack) {
        return stack.getOrDefault(AEComponents.STORED_ENERGY, 0.0);
    }

    @Override
    public double injectAEPower(ItemStack stack, double amount, Actionable mode) {
        double stored = getAECurrentPower(stack);
        double taken = Math.max(0, Math.min(amount, getAEMaxPower(stack) - stored));
        if (mode == Actionable.MODULATE) {
            stack.set(AEComponents.STORED_ENERGY, stored + taken);
        }
        return amount - taken;
    }

    @Override
    public double extractAEPower(ItemStack stack, double amount, Actionable mode) {
        double stored = getAECurrentPower(stack);
        double taken = Math.min(amount, stored);
        if (mode == Actionable.MODULATE) {
            stack.set(AEComponents.STORED_ENERGY, stored - taken);
        }
        return taken;
    }

    @Override
    public AccessRestriction getPowerFlow(ItemStack stack) {
        return AccessRestriction.READ_WRITE;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        double max = getAEMaxPower(stack);
        return max <= 0 ? 0 : (int) Math.round(13 * Math.min(1, getAECurrentPower(stack) / max));
    }
}
