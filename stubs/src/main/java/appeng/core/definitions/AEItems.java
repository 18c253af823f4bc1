// Stand-in for AE2's AEItems: the AE2 items the parts name, registered under ae2: when first used.
package appeng.core.definitions;

import appeng.items.tools.powered.ColorApplicatorItem;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AEItems {
    /**
     * These are plain items here, whereas AE2 holds each one as an ItemDefinition whose asItem()
     * gives the item.
     */
    public static final Item SINGULARITY = register("singularity", new Item(new Item.Properties()));
    public static final Item INVERTER_CARD = register("inverter_card", new Item(new Item.Properties()));
    public static final Item ENERGY_CARD = register("energy_card", new Item(new Item.Properties()));
    public static final ColorApplicatorItem COLOR_APPLICATOR = register("color_applicator", new ColorApplicatorItem(new Item.Properties().stacksTo(1)));

    private AEItems() {
    }

    private static <T extends Item> T register(String id, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("ae2", id), item);
    }
}
