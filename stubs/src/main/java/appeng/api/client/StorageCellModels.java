// Stand-in for AE2's StorageCellModels: the model a drive or ME chest shows for each cell item.
package appeng.api.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StorageCellModels {
    private static final Map<Item, ResourceLocation> MODELS = new ConcurrentHashMap<>();

    private StorageCellModels() {
    }

    public static void registerModel(ItemLike item, ResourceLocation model) {
        MODELS.put(item.asItem(), model);
    }

    /** The cell's model, or null when none was registered. */
    public static ResourceLocation model(ItemLike item) {
        return MODELS.get(item.asItem());
    }
}
