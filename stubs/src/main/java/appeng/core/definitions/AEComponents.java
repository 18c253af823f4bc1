// Stand-in for AE2's AEComponents: the data components AE2 keeps on item stacks.
package appeng.core.definitions;

import appeng.api.stacks.AEKey;
import appeng.api.util.AEColor;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public final class AEComponents {
    /** AE stored in a powered item. */
    public static final DataComponentType<Double> STORED_ENERGY = register("stored_energy");
    /** A color applicator's active colour. */
    public static final DataComponentType<AEColor> SELECTED_COLOR = register("selected_color");
    /** A cell's partition slots (null for an empty slot). */
    public static final DataComponentType<List<AEKey>> CONFIG_INV = register("config_inv");
    /** The upgrade cards installed in an item. */
    public static final DataComponentType<List<ItemStack>> UPGRADES = register("upgrades");

    private AEComponents() {
    }

    private static <T> DataComponentType<T> register(String id) {
        // Built without a codec, so unlike AE2's components these are not saved with the stack.
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath("ae2", id),
                DataComponentType.<T>builder().build());
    }
}
