/*
 * Replaces the railgun strike's explode step and resizes its damage radius. The explosion hook
 * cancels the original body, then takes the mode from the nearest player within 256 blocks who
 * holds the railgun, falling back to the server maximum. Unless that mode is damage-only, it
 * clears every non-air block inside a vertical cylinder of the configured radius across the
 * world's full build height, skipping bedrock unless the mode is DESTROY_ALL. The tick hook swaps
 * the squared damage radius for the configured radius squared.
 */
package com.talvotra.railgunaddon.mixin;

import com.talvotra.railgunaddon.RailgunConfig;
import com.talvotra.railgunaddon.RailgunEnergy;
import com.talvotra.railgunaddon.RailgunFiringHand;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "io.github.mishkis.orbital_railgun.util.OrbitalRailgunStrikeManager")
public class OrbitalRailgunStrikeManagerMixin {

    @Inject(method = "explode", at = @At("HEAD"), cancellable = true)
    private static void railgunAddon$onExplode(BlockPos center, Level level, CallbackInfo ci) {
        // Cancelling at the head means none of the original explode body runs; the code below is
        // the whole explosion.
        ci.cancel();

        // This fallback applies when no nearby player holds a railgun in either hand.
        RailgunConfig.DestructionMode mode = RailgunEnergy.getServerMaxMode();

        // The nearest player holding the railgun (the one in the hand that fired) decides the mode of this strike
        Player closestPlayer = level.getNearestPlayer(center.getX(), center.getY(), center.getZ(), 256.0D, false);
        if (closestPlayer != null) {
            for (ItemStack stack : List.of(closestPlayer.getMainHandItem(), closestPlayer.getOffhandItem())) {
                // The target item class is matched by name because it is not referenced directly
                // here. The cast works because the item mixin makes that class implement
                // RailgunFiringHand. The mode is then read from the recorded firing hand, which
                // may differ from the hand matched here.
                if (!stack.isEmpty() && stack.getItem().getClass().getName().equals("io.github.mishkis.orbital_railgun.item.OrbitalRailgunItem")) {
                    mode = RailgunEnergy.getEffectiveMode(closestPlayer.getItemInHand(((RailgunFiringHand) stack.getItem()).railgunAddon$getFiringHand(closestPlayer)));
                    break;
                }
            }
        }

        // Damage-only strikes change no blocks here; entity damage is left to the tick logic.
        if (mode == RailgunConfig.DestructionMode.DAMAGE_ONLY) return;

        int r = RailgunConfig.SPEC.isLoaded() ? RailgunConfig.RADIUS.get() : 24;
        int rSq = r * r;
        boolean destroyBedrock = (mode == RailgunConfig.DestructionMode.DESTROY_ALL);

        // Both build-height bounds are inclusive. A column is kept when x² + z² ≤ r²: with r = 24,
        // the offset (20, 13) gives 569 and is cleared, while (20, 14) gives 596 and is skipped.
        for (int y = level.getMinBuildHeight(); y <= level.getMaxBuildHeight(); y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (x * x + z * z <= rSq) {
                        BlockPos pos = new BlockPos(center.getX() + x, y, center.getZ() + z);
                        BlockState state = level.getBlockState(pos);

                        if (state.isAir()) continue;
                        if (!destroyBedrock && state.is(Blocks.BEDROCK)) continue;

                        // A break event that another listener cancels spares that block. With no
                        // nearby player, no event is posted, and blocks are removed
                        // unconditionally.
                        if (closestPlayer != null) {
                            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, closestPlayer);
                            NeoForge.EVENT_BUS.post(event);
                            if (event.isCanceled()) continue;
                        }

                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
    }

    // Replaces the hardcoded squared damage radius (24 * 24) with the configured one
    @ModifyConstant(method = "tick", constant = @Constant(intValue = 576), require = 0)
    private static int railgunAddon$modifyDamageRadiusSquared(int original) {
        // Because require = 0, the mixin still applies if the constant is absent. A radius of 10,
        // for example, returns 100.
        int r = RailgunConfig.SPEC.isLoaded() ? RailgunConfig.RADIUS.get() : 24;
        return r * r;
    }
}
