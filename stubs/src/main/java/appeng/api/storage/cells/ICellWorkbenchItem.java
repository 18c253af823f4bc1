// Stand-in for AE2's ICellWorkbenchItem: a cell the cell workbench configures: partition, fuzzy mode and upgrades.
package appeng.api.storage.cells;

import appeng.api.config.FuzzyMode;
import appeng.api.upgrades.IUpgradeableItem;
import appeng.util.ConfigInventory;
import net.minecraft.world.item.ItemStack;

public interface ICellWorkbenchItem extends IUpgradeableItem {
    /** The partition: the keys the cell is limited to. */
    ConfigInventory getConfigInventory(ItemStack stack);

    FuzzyMode getFuzzyMode(ItemStack stack);

    void setFuzzyMode(ItemStack stack, FuzzyMode mode);
}
