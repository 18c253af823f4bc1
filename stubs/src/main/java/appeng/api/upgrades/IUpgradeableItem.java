// Stand-in for AE2's IUpgradeableItem: an item with upgrade card slots.
package appeng.api.upgrades;

import net.minecraft.world.item.ItemStack;

public interface IUpgradeableItem {
    IUpgradeInventory getUpgrades(ItemStack stack);
}
