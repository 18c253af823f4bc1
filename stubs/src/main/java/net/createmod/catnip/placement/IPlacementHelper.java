// Stand-in for Catnip's IPlacementHelper: helps place a block item against a block of the same kind (where the
// next one in a row goes).
package net.createmod.catnip.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import java.util.function.Predicate;

public interface IPlacementHelper {
    Predicate<ItemStack> getItemPredicate();

    Predicate<BlockState> getStatePredicate();

    PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult hit);
}
