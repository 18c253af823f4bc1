package ace.flight.network;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The seated player's world-space mouse target for the controller at pos, sent every client tick
 * while the view lock is on. An all-zero direction releases the target. appliedRevision echoes the
 * last server target sync the client applied, which acknowledges a rebase.
 */
public record SetMouseFlightTargetPayload(
        BlockPos pos,
        long appliedRevision,
        float directionX,
        float directionY,
        float directionZ
) implements CustomPacketPayload {
    public static final Type<SetMouseFlightTargetPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_mouse_flight_target")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetMouseFlightTargetPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetMouseFlightTargetPayload::write, SetMouseFlightTargetPayload::read);

    public SetMouseFlightTargetPayload {
        // Immutable copy of pos; a null pos fails at construction.
        pos = Objects.requireNonNull(pos, "pos").immutable();
    }

    /**
     * The zero vector (or anything not finite) asks the server to release the target.
     */
    public boolean isRelease() {
        // NaN and infinite components count as a release too. Since -0.0f == 0.0f, a direction
        // such as (-0, 0, 0) is also a release.
        return !Float.isFinite(directionX) || !Float.isFinite(directionY) || !Float.isFinite(directionZ)
                || directionX == 0.0f && directionY == 0.0f && directionZ == 0.0f;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The revision the client last applied, echoed back unchanged from
        // SyncMouseFlightTargetPayload.
        buf.writeVarLong(appliedRevision);
        // Directions travel as 4-byte floats here, while the server's sync payload sends them as
        // doubles.
        buf.writeFloat(directionX);
        buf.writeFloat(directionY);
        buf.writeFloat(directionZ);
    }

    private static SetMouseFlightTargetPayload read(RegistryFriendlyByteBuf buf) {
        return new SetMouseFlightTargetPayload(buf.readBlockPos(), buf.readVarLong(),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
