package com.seltanix.block;

import com.seltanix.menu.ReceiverMenu;
import com.seltanix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Receiver block: the centre of the receiver structure. The player who places it becomes its
 * owner, whose network it charges from.
 */
public class ReceiverBlock extends Block implements EntityBlock {

    public ReceiverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ReceiverBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block entity renderer draws the receiver; no static block model is rendered.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The block entity's tick returns at once on the client, so only the server gets a ticker.
        if (level.isClientSide || type != ModBlockEntities.RECEIVER_BE.get()) return null;
        // The cast holds because only the receiver type gets past the check above.
        return (tickLevel, tickPos, tickState, tickEntity) ->
                ReceiverBlockEntity.tick(tickLevel, tickPos, tickState, (ReceiverBlockEntity) tickEntity);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Charging needs an owner, so the placing player claims the receiver at once. Placement by
        // anything else leaves it unowned until its screen is used.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof ReceiverBlockEntity receiver) {
            // The UUID is stored as is. A later placement by another player makes a new block
            // entity with its own owner.
            receiver.owner = player.getUUID();
            // Marking it changed makes the owner persist through a save and reload.
            receiver.setChanged();
            // Client copies need the owner too, so it is pushed right away rather than at the next
            // chunk send.
            receiver.syncToClients();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The block entity is no menu provider, so one is made here; the position is what
        // ReceiverMenu's network constructor reads on the client.
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof ReceiverBlockEntity receiver) {
            // Each opening builds a fresh provider around the receiver found at this position.
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new ReceiverMenu(id, inv, receiver),
                    getName()
            ), buf -> buf.writeBlockPos(pos));
        }
        // The result is SUCCESS on the client and CONSUME on the server, whether or not a menu was
        // opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
