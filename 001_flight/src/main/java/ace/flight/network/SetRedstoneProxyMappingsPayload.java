/*
 * Client request to replace a redstone proxy's face mappings, identifying the proxy by UUID and
 * carrying the revision the sender last saw. The assignment array is normalized and copied on
 * construction and cloned on access. As a result, neither the caller's array nor a reader of the
 * record can change the stored array.
 */
package ace.flight.network;

import ace.flight.redstone.FaceAssignment;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetRedstoneProxyMappingsPayload(
        int containerId,
        UUID proxyId,
        long expectedRevision,
        FaceAssignment[] assignments
) implements CustomPacketPayload {
    public static final Type<SetRedstoneProxyMappingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_redstone_proxy_mappings")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetRedstoneProxyMappingsPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetRedstoneProxyMappingsPayload::write, SetRedstoneProxyMappingsPayload::read);

    public SetRedstoneProxyMappingsPayload {
        proxyId = Objects.requireNonNull(proxyId, "proxyId");
        // Also rejects an array of the wrong length and turns null slots into EMPTY, so write
        // never meets a null slot.
        assignments = RedstoneProxyPayloadCodec.copyAssignments(assignments);
    }

    /**
     * Returns a defensive copy of the assignments.
     */
    @Override
    public FaceAssignment[] assignments() {
        return assignments.clone();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The field order here must match the argument order in read, because the buffer has no field
     * tags.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeUUID(proxyId);
        buf.writeLong(expectedRevision);
        // Reads the field directly instead of through the cloning accessor; writeAssignments makes
        // its own copy in any case.
        RedstoneProxyPayloadCodec.writeAssignments(buf, assignments);
    }

    private static SetRedstoneProxyMappingsPayload read(RegistryFriendlyByteBuf buf) {
        return new SetRedstoneProxyMappingsPayload(
                buf.readVarInt(),
                buf.readUUID(),
                buf.readLong(),
                RedstoneProxyPayloadCodec.readAssignments(buf)
        );
    }
}
