/*
 * Carries the server's mouse flight target for the controller at pos to the client, either as a
 * follow-nose flag or as a committed direction tagged with a revision. of builds it from the block
 * entity's rebase snapshot, and write and read move the fields in one fixed order.
 */
package ace.flight.network;

import ace.flight.block.MouseFlightControllerBlockEntity;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server target for the seated player's mouse flight: while followNose is set the client target
 * tracks the aircraft nose; otherwise the direction is the committed target the client must adopt
 * and acknowledge by echoing the revision.
 */
public record SyncMouseFlightTargetPayload(
        BlockPos pos,
        long revision,
        boolean followNose,
        double directionX,
        double directionY,
        double directionZ
) implements CustomPacketPayload {
    public static final Type<SyncMouseFlightTargetPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_mouse_flight_target")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncMouseFlightTargetPayload> STREAM_CODEC =
            StreamCodec.ofMember(SyncMouseFlightTargetPayload::write, SyncMouseFlightTargetPayload::read);

    public SyncMouseFlightTargetPayload {
        // Rejects a null pos and stores an immutable copy.
        pos = Objects.requireNonNull(pos, "pos").immutable();
    }

    public static SyncMouseFlightTargetPayload of(BlockPos pos, MouseFlightControllerBlockEntity.MouseTargetRebaseSync sync) {
        // Copies each field of the rebase snapshot one to one; the position comes from the caller.
        return new SyncMouseFlightTargetPayload(pos, sync.revision(), sync.followNose(),
                sync.directionX(), sync.directionY(), sync.directionZ());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The revision is a VarLong, so values under 128 take 1 byte; the client echoes it back as
        // appliedRevision in SetMouseFlightTargetPayload.
        buf.writeVarLong(revision);
        buf.writeBoolean(followNose);
        // The direction travels at double precision, 24 bytes, and is sent even when followNose is
        // set.
        buf.writeDouble(directionX);
        buf.writeDouble(directionY);
        buf.writeDouble(directionZ);
    }

    private static SyncMouseFlightTargetPayload read(RegistryFriendlyByteBuf buf) {
        return new SyncMouseFlightTargetPayload(buf.readBlockPos(), buf.readVarLong(), buf.readBoolean(),
                buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
