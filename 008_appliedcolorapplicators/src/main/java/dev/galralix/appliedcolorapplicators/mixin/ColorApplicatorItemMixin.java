/*
 * Hooks the start of the color applicator's setActiveColor. For infinity applicators only,
 * choosing transparent is also written as the stored current color through the shadowed setColor.
 */
package dev.galralix.appliedcolorapplicators.mixin;

import appeng.api.util.AEColor;
import appeng.items.tools.powered.ColorApplicatorItem;

import dev.galralix.appliedcolorapplicators.item.InfinityColorApplicatorItem;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ColorApplicatorItem.class, remap = false)
public abstract class ColorApplicatorItemMixin {
    /**
     * Bound to the target class's own setColor, so calling it changes the stack exactly as the
     * original class would.
     */
    @Shadow
    protected abstract void setColor(ItemStack applicator, @Nullable AEColor color);

    @Inject(method = "setActiveColor", at = @At("HEAD"))
    private void injectSetActiveColor(ItemStack applicator, AEColor color, CallbackInfo ci) {
        // Other colors and ordinary applicators fall through unchanged, and the original method
        // still runs afterward because the callback is never cancelled.
        if (color == AEColor.TRANSPARENT && (Object) applicator.getItem() instanceof InfinityColorApplicatorItem) {
            // Also store "transparent" as the current color of the infinity color applicator
            this.setColor(applicator, color);
        }
    }
}
