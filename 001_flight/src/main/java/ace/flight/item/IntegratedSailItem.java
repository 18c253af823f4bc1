package ace.flight.item;

import ace.flight.block.IntegratedSailBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Item of an integrated sail tier. Besides ordinary placement it can place a sail lined up with a
 * sail already there (same normal, roll and mirror), which the sail's placement helper uses to lay
 * rows.
 */
public class IntegratedSailItem extends BlockItem {
    public IntegratedSailItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Places this item's sail at target with the orientation of clickedState. It fails when the
     * spot is taken or blocked; the client only reports success and the server places.
     */
    public ItemInteractionResult placeAligned(Level level, Player player, InteractionHand hand, BlockPos target,
                                              BlockState clickedState) {
        ItemStack stack = player.getItemInHand(hand);
        // Both blocks must be sails, because the new state copies FACING, ROLL and MIRRORED from
        // the clicked one.
        if (!(getBlock() instanceof IntegratedSailBlock) || !(clickedState.getBlock() instanceof IntegratedSailBlock)) {
            return ItemInteractionResult.FAIL;
        }
        BlockState state = getBlock().defaultBlockState()
                .setValue(IntegratedSailBlock.FACING, clickedState.getValue(IntegratedSailBlock.FACING))
                .setValue(IntegratedSailBlock.ROLL, clickedState.getValue(IntegratedSailBlock.ROLL))
                .setValue(IntegratedSailBlock.MIRRORED, clickedState.getValue(IntegratedSailBlock.MIRRORED));
        // Only Fluids.WATER at the target sets WATERLOGGED; flowing water is a different fluid
        // type.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            state = state.setValue(BlockStateProperties.WATERLOGGED, level.getFluidState(target).getType() == Fluids.WATER);
        }
        // The same checks as ordinary placement: a replaceable spot, a state that can survive
        // there, and no colliding entity.
        if (!level.getBlockState(target).canBeReplaced() || !state.canSurvive(level, target)
                || !level.isUnobstructed(state, target, CollisionContext.of(player))) {
            return ItemInteractionResult.FAIL;
        }
        // The checks above run on both sides so the client predicts failures; only the server
        // places.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // A refused setBlock returns before the stack is used, so nothing is consumed.
        if (!level.setBlock(target, state, Block.UPDATE_ALL_IMMEDIATE)) return ItemInteractionResult.FAIL;
        // The stack's block entity data (geometry, mode, material) goes to the new sail.
        BlockItem.updateCustomBlockEntityTag(level, player, target, stack);
        // Components go to the block entity only after the block exists; setChanged marks it to be
        // saved.
        BlockEntity blockEntity = level.getBlockEntity(target);
        if (blockEntity != null) {
            blockEntity.applyComponentsFromItemStack(stack);
            blockEntity.setChanged();
        }
        state.getBlock().setPlacedBy(level, target, state, player, stack);
        SoundType sound = state.getSoundType(level, target, player);
        // Same volume and pitch scaling as ordinary block placement.
        level.playSound(null, target, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        // consume does not shrink the stack for a player with infinite materials.
        stack.consume(1, player);
        return ItemInteractionResult.SUCCESS;
    }
}
