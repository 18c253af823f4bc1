package ace.flight.compat.afn;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Sends a flight computer's position (or full pose) on the AFN channel set by two frequency
 * items. One session serves one device; all calls are made on the server thread.
 */
public interface AfnPositionBroadcastSession extends AutoCloseable {
    /**
     * Sends a position only. first and second are the frequency items that pick the channel, and
     * infinite asks for long-signal range.
     */
    AfnPositionBroadcastStatus broadcast(ServerLevel level, BlockPos pos, UUID deviceId, UUID structureId,
                                         ItemStack first, ItemStack second, boolean infinite, UUID generation,
                                         Vec3 position);

    /**
     * Like broadcast but with a pose. includeOrientation chooses whether the quaternion is sent
     * along with the position.
     */
    AfnPositionBroadcastStatus broadcastPose(ServerLevel level, BlockPos pos, UUID deviceId, UUID structureId,
                                             ItemStack first, ItemStack second, boolean infinite, UUID generation,
                                             AfnPose pose, boolean includeOrientation);

    /** Turns infinite (long-signal) range on or off; true when the endpoint ends in that state. */
    boolean configureLongSignal(ServerPlayer player, ServerLevel level, BlockPos pos, UUID deviceId,
                                ItemStack first, ItemStack second, boolean enabled);

    /** Lets go of the endpoint without closing it, as when the server stops. */
    void detach();

    /**
     * Redeclared without a checked exception, so callers can close without a try/catch.
     */
    @Override
    void close();
}
