// Stand-in for Compact Flap's CompactSwivelFlapBlock: a directional swivel block whose block entity follows the
// redstone around it.
package dev.qwxon.compactflap.content.blocks.compact_swivel_flap;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.function.Supplier;

public class CompactSwivelFlapBlock extends DirectionalKineticBlock implements EntityBlock {
    private final Supplier<? extends BlockEntityType<? extends CompactSwivelFlapBlockEntity>> type;

    public CompactSwivelFlapBlock(Properties properties, Supplier<? extends BlockEntityType<? extends CompactSwivelFlapBlockEntity>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face == state.getValue(FACING).getOpposite();
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.get().create(pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof CompactSwivelFlapBlockEntity flap) flap.updateRedstoneSignals();
    }
}
