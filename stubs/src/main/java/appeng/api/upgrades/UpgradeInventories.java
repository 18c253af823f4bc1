// Stand-in for AE2's UpgradeInventories: upgrade slots kept on an item stack.
package appeng.api.upgrades;

import appeng.core.definitions.AEComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.List;

public final class UpgradeInventories {
    private UpgradeInventories() {
    }

    /** The stack's maxUpgrades slots; each takes one card that Upgrades allows for the stack's item. */
    public static IUpgradeInventory forItem(ItemStack stack, int maxUpgrades) {
        // Reachable only through these three methods; AE2's version is a full InternalInventory of
        // maxUpgrades slots, each read and set by index.
        return new IUpgradeInventory() {
            private List<ItemStack> cards() {
                return stack.getOrDefault(AEComponents.UPGRADES, List.of());
            }

            @Override
            public int getInstalledUpgrades(ItemLike card) {
                return (int) cards().stream().filter(c -> c.is(card.asItem())).count();
            }

            @Override
            public boolean isInstalled(ItemLike card) {
                return getInstalledUpgrades(card) > 0;
            }

            @Override
            public ItemStack addItems(ItemStack cards) {
                ItemStack left = cards.copy();
                while (!left.isEmpty() && cards().size() < maxUpgrades
                        && getInstalledUpgrades(left.getItem()) < Upgrades.getMaxInstallable(left.getItem(), stack.getItem())) {
                    List<ItemStack> installed = new ArrayList<>(cards());
                    installed.add(left.split(1));
                    stack.set(AEComponents.UPGRADES, List.copyOf(installed));
                }
                return left;
            }
        };
    }
}
