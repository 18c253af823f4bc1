/*
 * Serves as the base for ability module items. Every module tooltip first gets a line counting the
 * non-empty stacks saved in the module's data component, and then the subclass's own lines through
 * appendModuleHoverText. Subclasses pick either a stack size of 1 or a size of their own.
 */
package com.seltanix.item;

import com.seltanix.data.AbilityModuleData;
import com.seltanix.registry.ModDataComponents;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public abstract class AbilityModuleItem extends Item {
    public AbilityModuleItem(Properties props) {
        super(props.stacksTo(1));
    }

    public AbilityModuleItem(Properties props, int stackSize) {
        super(props.stacksTo(stackSize));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        AbilityModuleData data = stack.get(ModDataComponents.ABILITY_MODULE_DATA.get());
        if (data != null) {
            // Only non-empty stacks count, so a saved list of three slots with one item shows 1.
            long count = data.items().stream().filter(s -> !s.isEmpty()).count();
            // With no saved data, or only empty slots, no saved line is added at all.
            if (count > 0) {
                tooltip.add(Component.translatable("seltanix.tooltip.module_saved", count));
            }
        }
        appendModuleHoverText(stack, context, tooltip, flag);
    }

    /**
     * Subclass hook called after the saved-count line; the default adds nothing.
     */
    protected void appendModuleHoverText(ItemStack stack, TooltipContext context,
                                         List<Component> tooltip, TooltipFlag flag) {
    }
}
