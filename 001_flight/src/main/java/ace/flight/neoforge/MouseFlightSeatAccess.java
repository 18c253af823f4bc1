package ace.flight.neoforge;

import ace.flight.block.MouseFlightControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a player sits in the seat a mouse flight controller is bound to. It only reads entity
 * and block entity state, so the client and the server use it alike.
 */
public final class MouseFlightSeatAccess {
    private MouseFlightSeatAccess() {
    }

    /**
     * True when the controller has a seat and the player rides the entity sitting on that seat
     * block. An unbound controller has no seated player.
     */
    public static boolean isSeatedPlayer(@Nullable MouseFlightControllerBlockEntity controller, @Nullable Player player) {
        // Positions are only compared within one level, so a seat and a vehicle at the same
        // coordinates in another dimension never match.
        if (controller == null || player == null || controller.getLevel() != player.level()) return false;
        BlockPos seat = controller.getLinkedMouseSeatPos();
        if (seat == null) return false;
        Entity vehicle = player.getVehicle();
        // Any ridden entity whose block position equals the seat counts, whatever its type.
        return vehicle != null && vehicle.blockPosition().equals(seat);
    }
}
