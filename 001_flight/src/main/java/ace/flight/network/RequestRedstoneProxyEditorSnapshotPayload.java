/*
 * Carries only the id of the open menu, sent as a varint. The receiving side uses that id to find
 * which menu's proxy to snapshot.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client request for a fresh editor snapshot of the proxy behind the open menu.
 */
public record RequestRedstoneProxyEditorSnapshotPayload(int containerId) implements CustomPacketPayload {
    /**
     * Identifies this payload under the create_flight_control namespace.
     */
    public static final Type<RequestRedstoneProxyEditorSnapshotPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "request_redstone_proxy_editor_snapshot")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRedstoneProxyEditorSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(RequestRedstoneProxyEditorSnapshotPayload::write, RequestRedstoneProxyEditorSnapshotPayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
    }

    /**
     * Reads back the single varint that write sends.
     */
    private static RequestRedstoneProxyEditorSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        return new RequestRedstoneProxyEditorSnapshotPayload(buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
