package ace.flight.neoforge.client;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.physics.AttitudeTargetUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the client sub-level a controller sits in, for log lines.
 */
final class ClientSubLevelResolver {
    private ClientSubLevelResolver() {
    }

    /**
     * Null when the controller is on no sub-level or the lookup fails.
     */
    @Nullable
    static Object resolve(MouseFlightControllerBlockEntity controller) {
        // A block entity not yet placed in a level has nothing to look up.
        if (controller == null || controller.getLevel() == null) return null;
        try {
            return AttitudeTargetUtil.getContainingSubLevel(controller.getLevel(), controller.getBlockPos(), controller);
        } catch (Exception failed) {
            return null;
        }
    }
}
