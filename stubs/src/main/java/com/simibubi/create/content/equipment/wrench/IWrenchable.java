// Stand-in for Create's IWrenchable: a block the wrench turns (use: a quarter turn about the clicked face) or picks up
// (sneak-use: the drops go to the player).
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public interface IWrenchable {
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState rotated = getRotatedBlockState(state, context.getClickedFace());
        if (!rotated.canSurvive(level, pos)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            // Set directly here; Create swaps kinetic states through its network and plays a
            // rotate sound.
            level.setBlock(pos, rotated, Block.UPDATE_ALL);
        }
        return InteractionResult.SUCCESS;
    }

    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (level instanceof ServerLevel server && player != null) {
            if (!player.isCreative()) {
                Block.getDrops(state, server, pos, level.getBlockEntity(pos), player, context.getItemInHand())
                        .forEach(stack -> player.getInventory().placeItemBackInInventory(stack));
            }
            // Create also plays a removal sound here; this stub is silent.
            level.destroyBlock(pos, false);
        }
        return InteractionResult.SUCCESS;
    }

    /** The state turned a quarter about the face's axis (its facing, if it has one). */
    default BlockState getRotatedBlockState(BlockState originalState, Direction targetedFace) {
        // Only the two facing properties turn here; Create also turns blocks with an axis
        // property.
        for (DirectionProperty facing : new DirectionProperty[]{BlockStateProperties.FACING, BlockStateProperties.HORIZONTAL_FACING}) {
            if (originalState.hasProperty(facing)) {
                Direction now = originalState.getValue(facing);
                Direction next = now.getAxis() == targetedFace.getAxis() ? now : now.getClockWise(targetedFace.getAxis());
                return facing.getPossibleValues().contains(next) ? originalState.setValue(facing, next) : originalState;
            }
        }
        return originalState;
    }
}
