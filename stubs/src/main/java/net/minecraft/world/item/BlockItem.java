// Stand-in for Minecraft's BlockItem: the item that places its block where the player clicks.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Loads the stack's block entity data into the block entity just placed at pos; true when there was some. */
    public static boolean updateCustomBlockEntityTag(Level level, Player player, BlockPos pos, ItemStack stack) {
        net.minecraft.world.item.component.CustomData data = stack.get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        // Minecraft also refuses data that only operators may set unless the player can use
        // operator blocks, and this stub has no such check.
        if (data == null || blockEntity == null || level.isClientSide) {
            return false;
        }
        blockEntity.loadCustomOnly(data.copyTag(), net.minecraft.core.HolderLookup.Provider.BUILT_IN);
        blockEntity.setChanged();
        return true;
    }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockState state = getPlacementState(context);
        if (state == null) {
            return InteractionResult.FAIL;
        }
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Unlike Minecraft, no sound, game event or block state data from the stack follows the
        // placement here.
        if (!level.setBlock(pos, state, Block.UPDATE_ALL | 8)) {
            return InteractionResult.FAIL;
        }
        BlockState placed = level.getBlockState(pos);
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        updateCustomBlockEntityTag(level, player, pos, stack);
        if (placed.is(state.getBlock())) {
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        return state != null && state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }
}
