// Stand-in for AE2's BlockRecolorer: the same kind of vanilla block in another dye colour (red wool for white wool).
package appeng.items.tools.powered;

import appeng.api.util.AEColor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;

public final class BlockRecolorer {
    private BlockRecolorer() {
    }

    /** The block "<colour>_<kind>" in the new colour; the block itself when it has no colours or the colour has no dye. */
    public static Block recolor(Block block, AEColor newColor) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        if (newColor == null || newColor.dye == null || id == null) {
            return block;
        }
        for (DyeColor color : DyeColor.values()) {
            String prefix = color.getName() + "_";
            if (id.getPath().startsWith(prefix)) {
                Block recolored = BuiltInRegistries.BLOCK.get(id.withPath(newColor.dye.getName() + "_" + id.getPath().substring(prefix.length())));
                return recolored == null ? block : recolored;
            }
        }
        return block;
    }
}
