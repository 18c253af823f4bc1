// Stand-in for AE2's IOrientationStrategy: how a block stores its orientation in its state and picks it on placement.
package appeng.api.orientation;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Collection;

public interface IOrientationStrategy {
    Collection<Property<?>> getProperties();

    BlockState getStateForPlacement(BlockState state, BlockPlaceContext context);

    BlockOrientation getOrientation(BlockState state);
}
