package ace.flight.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads which way a controller block's top points.
 */
public final class ControllerOrientation {
    private ControllerOrientation() {
    }

    /**
     * The controller's FACING is its top; a state without it (another block) counts as UP.
     */
    public static Direction top(BlockState state) {
        // A null state also counts as UP.
        return state != null && state.hasProperty(AttitudeHoldBlock.FACING)
                ? state.getValue(AttitudeHoldBlock.FACING)
                : Direction.UP;
    }
}
