package com.seltanix.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Makes the drone ability module, which stacks to 16. Its tooltip adds two translated lines after
 * the base class's saved-count line.
 */
public class SeltanixDroneItem extends AbilityModuleItem {
    public SeltanixDroneItem(Properties props) {
        super(props, 16);
    }

    @Override
    protected void appendModuleHoverText(ItemStack stack, TooltipContext context,
                                         List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("seltanix.tooltip.drone_1"));
        tooltip.add(Component.translatable("seltanix.tooltip.drone_2"));
    }

}
