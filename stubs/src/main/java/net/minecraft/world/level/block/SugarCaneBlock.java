// Stand-in for Minecraft's SugarCaneBlock: each random tick ages it by one; at age 15 it grows a new cane on top,
// up to three high.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SugarCaneBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;

    public SugarCaneBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    /**
     * Unlike Minecraft's sugar cane, this stub has no survival check, so a cane stands without
     * water or soil beside it and never breaks.
     */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!level.isEmptyBlock(pos.above())) {
            return;
        }
        int height = 1;
        while (level.getBlockState(pos.below(height)).is(this)) {
            height++;
        }
        if (height < 3) {
            int age = state.getValue(AGE);
            if (age == 15) {
                level.setBlockAndUpdate(pos.above(), defaultBlockState());
                level.setBlock(pos, state.setValue(AGE, 0), UPDATE_INVISIBLE);
            } else {
                level.setBlock(pos, state.setValue(AGE, age + 1), UPDATE_INVISIBLE);
            }
        }
    }
}
