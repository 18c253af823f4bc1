// Stand-in for AE2's OrientationStrategies: the ready-made orientation strategies.
package appeng.api.orientation;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Collection;
import java.util.List;

/**
 * Offers only facing and none; AE2's OrientationStrategies has more strategies, such as one that
 * also stores spin.
 */
public final class OrientationStrategies {
    /** Faces any of the six directions, placed facing the player. */
    private static final IOrientationStrategy FACING = new IOrientationStrategy() {
        @Override
        public Collection<Property<?>> getProperties() {
            return List.of(BlockStateProperties.FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockState state, BlockPlaceContext context) {
            return state.setValue(BlockStateProperties.FACING, context.getNearestLookingDirection().getOpposite());
        }

        @Override
        public BlockOrientation getOrientation(BlockState state) {
            return BlockOrientation.get(state.getValue(BlockStateProperties.FACING));
        }
    };

    /** No orientation: the block always counts as facing north. */
    private static final IOrientationStrategy NONE = new IOrientationStrategy() {
        @Override
        public Collection<Property<?>> getProperties() {
            return List.of();
        }

        @Override
        public BlockState getStateForPlacement(BlockState state, BlockPlaceContext context) {
            return state;
        }

        @Override
        public BlockOrientation getOrientation(BlockState state) {
            return BlockOrientation.get(Direction.NORTH);
        }
    };

    private OrientationStrategies() {
    }

    public static IOrientationStrategy facing() {
        return FACING;
    }

    public static IOrientationStrategy none() {
        return NONE;
    }
}
