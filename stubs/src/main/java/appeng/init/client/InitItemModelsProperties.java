// Stand-in for AE2's InitItemModelsProperties: the item model properties AE2 defines.
package appeng.init.client;

import net.minecraft.resources.ResourceLocation;

public final class InitItemModelsProperties {
    /** 1 when a color applicator has a colour chosen. */
    public static final ResourceLocation COLORED_PREDICATE_ID = ResourceLocation.fromNamespaceAndPath("ae2", "colored");

    private InitItemModelsProperties() {
    }
}
