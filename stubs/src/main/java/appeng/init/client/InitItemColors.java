// Stand-in for AE2's InitItemColors: AE2's item tints; a color applicator's paint layer (tint index 1) shows its
// active colour.
package appeng.init.client;

import appeng.api.util.AEColor;
import appeng.items.tools.powered.ColorApplicatorItem;
import net.minecraft.world.item.ItemStack;

public final class InitItemColors {
    private InitItemColors() {
    }

    private static int getColorApplicatorColor(ItemStack stack, int tintIndex) {
        if (tintIndex == 1 && stack.getItem() instanceof ColorApplicatorItem applicator) {
            AEColor color = applicator.getActiveColor(stack);
            if (color != null) {
                return color.mediumVariant;
            }
        }
        return -1;
    }
}
