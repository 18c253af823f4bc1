package ace.flight.block;

import net.minecraft.core.Direction;

/**
 * Placement rules for integrated sails.
 */
public final class IntegratedSailPlacement {
    private IntegratedSailPlacement() {
    }

    /**
     * A freshly placed sail shows its face to the player: its normal points back along the
     * direction the player looks.
     */
    public static Direction facingPlayer(Direction nearestLookingDirection) {
        // A null direction falls back to UP.
        return nearestLookingDirection == null ? Direction.UP : nearestLookingDirection.getOpposite();
    }
}
