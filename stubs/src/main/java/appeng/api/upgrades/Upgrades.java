// Stand-in for AE2's Upgrades: which upgrade cards each machine or item accepts, and how many.
package appeng.api.upgrades;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Upgrades {
    private static final Map<Item, Map<Item, Integer>> MAX = new ConcurrentHashMap<>();

    private Upgrades() {
    }

    public static void add(ItemLike upgradeCard, ItemLike upgradableObject, int maxSupported) {
        MAX.computeIfAbsent(upgradeCard.asItem(), c -> new ConcurrentHashMap<>()).put(upgradableObject.asItem(), maxSupported);
    }

    /** How many of the card the item takes (0: none). */
    public static int getMaxInstallable(ItemLike upgradeCard, ItemLike upgradableObject) {
        return MAX.getOrDefault(upgradeCard.asItem(), Map.of()).getOrDefault(upgradableObject.asItem(), 0);
    }
}
