// Stand-in for AE2's CellConfig: a cell item's partition slots.
package appeng.items.contents;

import appeng.api.stacks.AEKeyType;
import appeng.util.ConfigInventory;
import net.minecraft.world.item.ItemStack;

import java.util.Set;

public final class CellConfig {
    /** A cell's partition has this many slots. */
    private static final int SLOTS = 63;

    private CellConfig() {
    }

    public static ConfigInventory create(Set<AEKeyType> types, ItemStack stack) {
        return new ConfigInventory(types, SLOTS, stack);
    }

    public static ConfigInventory create(ItemStack stack) {
        return create(Set.of(AEKeyType.items(), AEKeyType.fluids()), stack);
    }
}
