/*
 * Makes the warp ability module, which stacks to 16. Its tooltip adds three fixed translated lines
 * after the base class's saved-count line. When the stack carries warp target data, it also shows
 * the bookmarked coordinates and the dimension.
 */
package com.seltanix.item;

import com.seltanix.data.WarpTargetData;
import com.seltanix.registry.ModDataComponents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class SeltanixWarpItem extends AbilityModuleItem {
    public SeltanixWarpItem(Properties props) {
        super(props, 16);
    }

    @Override
    protected void appendModuleHoverText(ItemStack stack, TooltipContext context,
                                         List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("seltanix.tooltip.warp_1"));
        tooltip.add(Component.translatable("seltanix.tooltip.warp_2"));
        tooltip.add(Component.translatable("seltanix.tooltip.warp_3"));
        // Without the component, no bookmark line is shown.
        WarpTargetData target = stack.get(ModDataComponents.WARP_TARGET_DATA.get());
        if (target != null) {
            BlockPos pos = target.pos();
            ResourceKey<Level> dim = target.dimension();
            tooltip.add(Component.translatable("seltanix.tooltip.warp_bookmark",
                    pos.getX(), pos.getY(), pos.getZ(), dim.location().getPath()));
        }
    }
}
