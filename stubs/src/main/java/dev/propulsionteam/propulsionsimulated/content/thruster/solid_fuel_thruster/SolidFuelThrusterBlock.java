// Stand-in for Propulsion Simulated's SolidFuelThrusterBlock: a thruster block facing the way it pushes; a player
// loads it with fuel by using the fuel on it.
package dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster;

import dev.propulsionteam.propulsionsimulated.PropulsionSimulated;
import dev.propulsionteam.propulsionsimulated.content.thruster.SolidThrusterFuelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public class SolidFuelThrusterBlock extends DirectionalBlock implements EntityBlock {
    public SolidFuelThrusterBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return PropulsionSimulated.SOLID_FUEL_THRUSTER_BE.get().create(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        if (SolidThrusterFuelManager.getProperties(stack) == null
                || !(level.getBlockEntity(pos) instanceof SolidFuelThrusterBlockEntity thruster) || !thruster.getFuelStack().isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) thruster.setFuelStack(stack.split(stack.getCount()));
        return ItemInteractionResult.SUCCESS;
    }
}
