/*
 * Makes the blink-strike ability module, which stacks to 1 through the base class's default
 * constructor. After the base class's saved-count line, its tooltip adds four fixed translated
 * lines.
 */
package com.seltanix.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class SeltanixBlinkStrikeItem extends AbilityModuleItem {
    public SeltanixBlinkStrikeItem(Properties props) {
        super(props);
    }

    @Override
    protected void appendModuleHoverText(ItemStack stack, TooltipContext context,
                                         List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("seltanix.tooltip.blink_1"));
        tooltip.add(Component.translatable("seltanix.tooltip.blink_2"));
        tooltip.add(Component.translatable("seltanix.tooltip.blink_3"));
        tooltip.add(Component.translatable("seltanix.tooltip.blink_4"));
    }

}
