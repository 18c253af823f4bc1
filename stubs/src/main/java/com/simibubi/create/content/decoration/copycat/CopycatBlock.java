// Stand-in for Create's CopycatBlock: a block that takes the look of the block item used on it; the wrench takes the
// material back out.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

public abstract class CopycatBlock extends Block implements EntityBlock, IWrenchable {
    public CopycatBlock(Properties properties) {
        super(properties);
    }

    public abstract BlockEntityType<? extends CopycatBlockEntity> getBlockEntityType();

    /** Whether a neighbour may hide this face. */
    public abstract boolean canFaceBeOccluded(BlockState state, Direction face);

    /** Whether connected textures of the material join toward the other block. */
    public boolean canConnectTexturesToward(BlockAndTintGetter level, BlockPos from, BlockPos to, BlockState state) {
        return true;
    }

    /** A block item used on a plain copycat becomes its material (one item is used up). */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // Any block item is taken here. Create's copycat first checks that the block is an
        // accepted material and turns down the rest.
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem item) || !(level.getBlockEntity(pos) instanceof CopycatBlockEntity be)
                || be.hasCustomMaterial()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            be.setMaterial(item.getBlock().defaultBlockState());
            be.setConsumedItem(stack);
            if (!player.isCreative()) {
                stack.shrink(1);
            }
        }
        return ItemInteractionResult.SUCCESS;
    }

    /** The wrench takes the material out, giving back the item used up. */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        if (!(level.getBlockEntity(context.getClickedPos()) instanceof CopycatBlockEntity be) || !be.hasCustomMaterial()) {
            return IWrenchable.super.onWrenched(state, context);
        }
        if (!level.isClientSide) {
            Player player = context.getPlayer();
            if (player != null && !player.isCreative()) {
                player.getInventory().placeItemBackInInventory(be.getConsumedItem().copy());
            }
            be.setConsumedItem(ItemStack.EMPTY);
            be.setMaterial(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        }
        return InteractionResult.SUCCESS;
    }
}
