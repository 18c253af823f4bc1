package com.seltanix.block;

import com.seltanix.data.BatteryData;
import com.seltanix.registry.ModBlockEntities;
import com.seltanix.registry.ModDataComponents;
import com.seltanix.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * Battery block. Energy, slots and face modes travel with the battery item: the item's battery
 * data is loaded on placement, and breaking drops the item carrying the block's data.
 */
public class SeltanixBatteryBlock extends Block implements EntityBlock {

    public SeltanixBatteryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Whether a battery here connects toward this side: true for another battery, or for any block
     * exposing an energy capability on the facing side. Without a level nothing connects.
     */
    public static boolean canConnect(Level level, BlockPos pos, Direction direction) {
        // Callers may hold a null level, such as a block entity not yet in a world. Such a battery
        // connects nowhere.
        if (level == null) return false;
        BlockPos neighborPos = pos.relative(direction);
        // A neighbouring battery counts whatever its face modes.
        if (level.getBlockEntity(neighborPos) instanceof SeltanixBatteryBlockEntity) return true;
        // The neighbour is asked on its own face that touches this block. Connecting east, for
        // example, asks the neighbour's west face.
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, neighborPos, direction.getOpposite()) != null;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SeltanixBatteryBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Batteries tick only on the server, and only for the battery type, so the cast in the
        // ticker holds.
        if (level.isClientSide || type != ModBlockEntities.SELTANIX_BATTERY.get()) return null;
        return (tickLevel, tickPos, tickState, tickEntity) ->
                SeltanixBatteryBlockEntity.serverTick(tickLevel, tickPos, tickState, (SeltanixBatteryBlockEntity) tickEntity);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // A battery item that was never opened or picked up carries no data and places empty.
        BatteryData data = stack.get(ModDataComponents.BATTERY_DATA.get());
        // Data is loaded only on the server. Clients receive it through syncToClients rather than
        // reading the item themselves.
        if (data != null && !level.isClientSide && level.getBlockEntity(pos) instanceof SeltanixBatteryBlockEntity battery) {
            // The whole state comes from the item's data: energy, slots and face modes.
            battery.loadFromData(data);
            battery.setChanged();
            battery.syncToClients();
        }
    }

    /**
     * The battery drops itself with the block's data instead of using a loot table, so the energy
     * and slots stay with the item. Creative breaking drops nothing, as with any block.
     */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The battery item always drops, even without a block entity. In that case it carries no
        // data and places empty.
        ItemStack drop = new ItemStack(ModItems.SELTANIX_BATTERY.get());
        BlockEntity be = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (be instanceof SeltanixBatteryBlockEntity battery) {
            // toData snapshots the block's current state into the component, so the item carries
            // what the block held when broken.
            drop.set(ModDataComponents.BATTERY_DATA.get(), battery.toData());
        }
        // There is exactly one drop; nothing from a loot table is added.
        return List.of(drop);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof SeltanixBatteryBlockEntity battery) {
            // The battery block entity is the menu provider, so the server menu works on it
            // directly.
            sp.openMenu(battery, buf -> {
                // A leading 0 tells BatteryMenu.fromNetwork that a block position follows; the item
                // writes 1 and a hand instead.
                buf.writeByte(0);
                buf.writeBlockPos(pos);
            });
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
