/*
 * Mixes into the orbital railgun item so that firing depends on stored charge. use records the
 * player's hand, then refuses to proceed if the stack holds less than the effective cost. shoot
 * deducts that cost from the stack in the hand most recently recorded for that player, defaulting
 * to the main hand. The strike mixin reads the same hand through RailgunFiringHand. The remaining
 * methods become the item's own: they show a charge bar and add tooltip lines for charge, shots
 * left and mode. All of these values are computed through RailgunEnergy.
 */
package com.talvotra.railgunaddon.mixin;

import com.talvotra.railgunaddon.RailgunConfig;
import com.talvotra.railgunaddon.RailgunEnergy;
import com.talvotra.railgunaddon.RailgunFiringHand;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "io.github.mishkis.orbital_railgun.item.OrbitalRailgunItem")
public class OrbitalRailgunItemMixin implements RailgunFiringHand {

    /** The hand each player last used the railgun with, kept by use for shoot, so one player's use cannot change another's shot. */
    @Unique
    private static final Map<Player, InteractionHand> railgunAddon$handByPlayer =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public InteractionHand railgunAddon$getFiringHand(Player player) {
        // A player with no recorded use is treated as firing with the main hand.
        return railgunAddon$handByPlayer.getOrDefault(player, InteractionHand.MAIN_HAND);
    }

    /**
     * Reads the firing hand; cost is taken before the original shot logic runs.
     */
    @Inject(method = "shoot", at = @At("HEAD"))
    private void deductEnergyOnShoot(Player player, CallbackInfo ci) {
        ItemStack stack = player.getItemInHand(railgunAddon$getFiringHand(player));
        int energy = RailgunEnergy.getEnergy(stack);
        // Because setEnergy clamps the result, deducting more than the stored charge leaves the
        // stack at 0.
        RailgunEnergy.setEnergy(stack, energy - RailgunEnergy.getEffectiveCostPerShot(stack));
    }

    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void checkEnergyBeforeFiring(Level level, Player player, InteractionHand hand,
                                         CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        // The hand is stored before the energy check, so it is recorded even when the use is then
        // refused.
        railgunAddon$handByPlayer.put(player, hand);
        ItemStack stack = player.getItemInHand(hand);
        int energy = RailgunEnergy.getEnergy(stack);
        int cost = RailgunEnergy.getEffectiveCostPerShot(stack);
        
        // For example, in damage-only mode with the default cost, a charge of 24,999,999 is
        // refused, while 25,000,000 passes.
        if (energy < cost) {
            // The message is shown only on the server side, which sends it to the client's action
            // bar, so the player sees it once.
            if (!level.isClientSide) {
                player.displayClientMessage(
                        Component.literal("Uplink Failed: Insufficient Power (" + String.format("%,d", cost) + " RF Required)")
                                .withStyle(ChatFormatting.RED),
                        true
                );
            }
            // Setting a return value cancels the rest of the original use, so the railgun's own
            // firing logic never starts.
            cir.setReturnValue(InteractionResultHolder.fail(stack));
        }
    }

    /**
     * Methods declared here are merged into the target item class and override the item methods of
     * the same signature, so the bar is shown at all charge levels.
     */
    public boolean isBarVisible(ItemStack stack) { return true; }

    public int getBarWidth(ItemStack stack) {
        int energy = RailgunEnergy.getEnergy(stack);
        // Scales the charge to the bar's width of 0 to 13. Half of 100,000,000, for example, gives
        // 6.5, which rounds to 7.
        return Math.round(13.0F * energy / RailgunEnergy.getMaxEnergy());
    }

    public int getBarColor(ItemStack stack) {
        return 0x00A8FF;
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        int energy = RailgunEnergy.getEnergy(stack);
        int max = RailgunEnergy.getMaxEnergy();
        int cost = RailgunEnergy.getEffectiveCostPerShot(stack);
        // The zero guards matter because the damage-only quarter cost can be 0 when the configured
        // cost is below 4. In that case, shots are shown as 0 instead of dividing by zero.
        int shotsLeft = cost > 0 ? energy / cost : 0;
        int totalShots = cost > 0 ? max / cost : 0;
        double percent = max > 0 ? (energy / (double) max) * 100.0 : 0.0;

        String percentStr = String.format("%.1f", percent);
        String energyStr = String.format("%,d", energy);
        String maxStr = String.format("%,d", max);

        tooltip.add(Component.literal("Charge: " + percentStr + "% (" + energyStr + " / " + maxStr + " RF)").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Shots Left: " + shotsLeft + " / " + totalShots).withStyle(ChatFormatting.AQUA));

        RailgunConfig.DestructionMode mode = RailgunEnergy.getEffectiveMode(stack);
        String modeText = switch (mode) {
            case DAMAGE_ONLY -> "DAMAGE";
            case DESTROY_BLOCKS_NO_BEDROCK -> "DESTRUCTION (NO BEDROCK)";
            case DESTROY_ALL -> "DESTRUCTION (ALL)";
        };
        ChatFormatting color = mode == RailgunConfig.DestructionMode.DAMAGE_ONLY ? ChatFormatting.YELLOW : ChatFormatting.RED;
        tooltip.add(Component.literal("Mode: " + modeText).withStyle(color));

        // This note follows the server setting alone, whatever mode is stored on the stack.
        if (RailgunEnergy.isModeLocked()) {
            tooltip.add(Component.literal("Mode locked by server").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }
}
