// Stand-in for AE2's PoweredItemCapabilities: an AE powered item seen as a Forge Energy store (2 FE per AE).
package appeng.items.tools.powered.powersink;

import appeng.api.config.Actionable;
import appeng.api.implementations.items.IAEItemPowerStorage;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class PoweredItemCapabilities implements IEnergyStorage {
    private static final int FE_PER_AE = 2;
    private final ItemStack stack;
    private final IAEItemPowerStorage item;

    public PoweredItemCapabilities(ItemStack stack, IAEItemPowerStorage item) {
        this.stack = stack;
        this.item = item;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        double offered = (double) maxReceive / FE_PER_AE;
        double left = item.injectAEPower(stack, offered, simulate ? Actionable.SIMULATE : Actionable.MODULATE);
        return (int) Math.round((offered - left) * FE_PER_AE);
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return 0;
    }

    @Override
    public int getEnergyStored() {
        return (int) Math.min(Integer.MAX_VALUE, item.getAECurrentPower(stack) * FE_PER_AE);
    }

    @Override
    public int getMaxEnergyStored() {
        return (int) Math.min(Integer.MAX_VALUE, item.getAEMaxPower(stack) * FE_PER_AE);
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }
}
