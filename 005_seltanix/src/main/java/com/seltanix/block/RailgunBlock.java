package com.seltanix.block;

import com.seltanix.menu.RailgunMenu;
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
 * Railgun block: shoots sails and frames at its owner's sphere target. The player who places it
 * becomes its owner; the ammo slot is dropped when it is removed.
 */
public class RailgunBlock extends Block implements EntityBlock {

    public RailgunBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RailgunBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block model is not drawn; the block entity renderer draws the railgun.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The block entity's tick returns at once on the client, so only the server gets a ticker.
        if (level.isClientSide || type != ModBlockEntities.RAILGUN_BE.get()) return null;
        // The type check above ensures that every entity reaching this ticker is a
        // RailgunBlockEntity, so the cast holds.
        return (tickLevel, tickPos, tickState, tickEntity) ->
                RailgunBlockEntity.tick(tickLevel, tickPos, tickState, (RailgunBlockEntity) tickEntity);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The railgun follows its owner's target, so the placing player claims it at once.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof RailgunBlockEntity railgun) {
            // Only a Player placer sets the owner. Anything else leaves the railgun unowned, with
            // no target to follow.
            railgun.owner = player.getUUID();
            // setChanged saves the new owner with the chunk, and syncToClients sends it to client
            // copies of the block entity.
            railgun.setChanged();
            railgun.syncToClients();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The block entity is no menu provider, so one is made here; the position is what
        // RailgunMenu's network constructor reads on the client.
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof RailgunBlockEntity railgun) {
            // The menu holds this server-side block entity directly. The client rebuilds its copy
            // from the position written below.
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new RailgunMenu(id, inv, railgun),
                    getName()
            ), buf -> buf.writeBlockPos(pos));
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server. The click counts as
        // handled on both sides, even when no menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change that keeps the same block also keeps the block entity and its slot. Only
        // a real removal drops the ammo.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof RailgunBlockEntity railgun) {
            // Only slot 0, the ammo slot, is dropped here, and only when it holds something.
            ItemStack ammo = railgun.itemHandler.getStackInSlot(0);
            if (!ammo.isEmpty()) Block.popResource(level, pos, ammo);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
