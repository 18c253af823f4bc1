/*
 * Carries a request to capture an AFN channel into a navigation profile builder slot, tagged with
 * the container id and the probe revision the sender expects. Validation lives in the compact
 * constructor, and read decodes through that constructor, so malformed received packets throw the
 * same errors as bad local input.
 */
package ace.flight.network;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CaptureNavigationProfileBuilderAfnChannelPayload(
        int containerId,
        int expectedProbeRevision,
        int replaceIndex,
        String channelName
) implements CustomPacketPayload {
    public static final Type<CaptureNavigationProfileBuilderAfnChannelPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "capture_navigation_profile_builder_afn_channel")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CaptureNavigationProfileBuilderAfnChannelPayload> STREAM_CODEC =
            StreamCodec.ofMember(CaptureNavigationProfileBuilderAfnChannelPayload::write, CaptureNavigationProfileBuilderAfnChannelPayload::read);

    public CaptureNavigationProfileBuilderAfnChannelPayload {
        // replaceIndex must lie in -1..7, so at most eight slots can be addressed, and -1 is the
        // only negative value allowed.
        if (containerId < 0 || expectedProbeRevision < 0 || replaceIndex < -1 || replaceIndex >= 8) {
            throw new IllegalArgumentException("invalid_afn_capture_request");
        }
        channelName = Objects.requireNonNull(channelName, "channelName");
        // The cap counts UTF-8 bytes, which are never fewer than the string's chars, so any name
        // that passes also fits writeUtf's 128 limit; for example, 50 three-byte characters make
        // 150 bytes and are rejected.
        if (channelName.getBytes(StandardCharsets.UTF_8).length > 128) {
            throw new IllegalArgumentException("afn_channel_name_too_long");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeVarInt(expectedProbeRevision);
        // Shifting by one maps -1 to 0, so the VarInt is never negative; read subtracts the one
        // again.
        buffer.writeVarInt(replaceIndex + 1);
        buffer.writeUtf(channelName, 128);
    }

    private static CaptureNavigationProfileBuilderAfnChannelPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates the arguments left to right, which keeps these reads in the order that
        // write emitted the fields.
        return new CaptureNavigationProfileBuilderAfnChannelPayload(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt() - 1,
                buffer.readUtf(128)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
