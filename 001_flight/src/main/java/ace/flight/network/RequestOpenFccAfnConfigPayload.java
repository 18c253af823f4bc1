/*
 * Carries only the id of the menu it comes from, sent as a varint.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client request, from the open creative computer menu, to open the computer's AFN broadcast
 * configuration.
 */
public record RequestOpenFccAfnConfigPayload(int containerId) implements CustomPacketPayload {
    /**
     * Identifies this payload under the create_flight_control namespace.
     */
    public static final Type<RequestOpenFccAfnConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "request_open_fcc_afn_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOpenFccAfnConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(RequestOpenFccAfnConfigPayload::write, RequestOpenFccAfnConfigPayload::read);

    /**
     * The container id is the only field on the wire.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
    }

    private static RequestOpenFccAfnConfigPayload read(RegistryFriendlyByteBuf buf) {
        return new RequestOpenFccAfnConfigPayload(buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
