// Stand-in for AE2's AETags: the tags AE2 reads; their members come from data/ae2/tags/.
package appeng.api.ids;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class AETags {
    /** Blocks a growth accelerator random-ticks. */
    public static final TagKey<Block> GROWTH_ACCELERATABLE =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("ae2", "growth_acceleratable"));

    private AETags() {
    }
}
