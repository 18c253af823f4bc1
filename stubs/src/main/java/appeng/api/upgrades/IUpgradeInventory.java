// Stand-in for AE2's IUpgradeInventory: the upgrade card slots of a machine or item.
package appeng.api.upgrades;

import appeng.api.inventories.InternalInventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface IUpgradeInventory extends InternalInventory {
    boolean isInstalled(ItemLike card);

    int getInstalledUpgrades(ItemLike card);

    /** Puts cards into free slots, as far as they are accepted; returns what is left over. */
    ItemStack addItems(ItemStack cards);
}
