/*
 * Carries a container id, proxy id, expected revision and relative offset. The proxy id and offset
 * must not be null, and the offset is stored as an immutable copy. On the wire the container id is
 * a varint, the revision a full long and the offset a packed block position.
 */
package ace.flight.network;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client request to remove the linked entry at offset (relative to the proxy), checked against the
 * proxy id and expectedRevision the editor last saw.
 */
public record RemoveRedstoneProxyLinkPayload(
        int containerId,
        UUID proxyId,
        long expectedRevision,
        BlockPos offset
) implements CustomPacketPayload {
    /**
     * Identifies this payload under the create_flight_control namespace.
     */
    public static final Type<RemoveRedstoneProxyLinkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "remove_redstone_proxy_link")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveRedstoneProxyLinkPayload> STREAM_CODEC =
            StreamCodec.ofMember(RemoveRedstoneProxyLinkPayload::write, RemoveRedstoneProxyLinkPayload::read);

    public RemoveRedstoneProxyLinkPayload {
        proxyId = Objects.requireNonNull(proxyId, "proxyId");
        // immutable() keeps a mutable BlockPos held by the caller from changing the payload later.
        offset = Objects.requireNonNull(offset, "offset").immutable();
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeUUID(proxyId);
        // The revision is written as a full 8-byte long, and read uses readLong to match.
        buf.writeLong(expectedRevision);
        buf.writeBlockPos(offset);
    }

    private static RemoveRedstoneProxyLinkPayload read(RegistryFriendlyByteBuf buf) {
        // The arguments are read in the same order write uses.
        return new RemoveRedstoneProxyLinkPayload(buf.readVarInt(), buf.readUUID(), buf.readLong(), buf.readBlockPos());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
