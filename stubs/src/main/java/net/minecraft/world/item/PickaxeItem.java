// Stand-in for Minecraft's PickaxeItem: the tool that is correct for the blocks of minecraft:mineable/pickaxe.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class PickaxeItem extends Item {
    public PickaxeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Ignores tier, unlike vanilla.
        return state.is(BlockTags.MINEABLE_WITH_PICKAXE);
    }
}
