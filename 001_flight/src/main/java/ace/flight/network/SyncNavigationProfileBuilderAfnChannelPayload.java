/*
 * Server reply to an AFN channel capture, telling the builder whether a channel was captured for
 * the given slot and carrying a reason string either way. The captured flag and the nullable
 * channel must agree. The channel is only present on the wire when captured is true, so the
 * encoded layout depends on that flag. Channel encoding reuses
 * NavigationProfileBuilderPayloadCodec for the frequency selectors and for the bounds-checked enum
 * lookup.
 */
package ace.flight.network;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.navigation.NavigationProfileDefinition;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record SyncNavigationProfileBuilderAfnChannelPayload(
        int containerId,
        int replaceIndex,
        boolean captured,
        @Nullable NavigationProfileDefinition.AfnChannel channel,
        String reason
) implements CustomPacketPayload {
    public static final Type<SyncNavigationProfileBuilderAfnChannelPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_navigation_profile_builder_afn_channel")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncNavigationProfileBuilderAfnChannelPayload> STREAM_CODEC =
            StreamCodec.ofMember(SyncNavigationProfileBuilderAfnChannelPayload::write, SyncNavigationProfileBuilderAfnChannelPayload::read);

    public SyncNavigationProfileBuilderAfnChannelPayload {
        // Uses the same slot range as the capture request, -1 through 7, with -1 as the only
        // negative value.
        if (containerId < 0 || replaceIndex < -1 || replaceIndex >= 8) {
            throw new IllegalArgumentException("invalid_afn_capture_result");
        }
        // Rejects captured=true with no channel and captured=false with one, which keeps write's
        // requireNonNull from ever failing.
        if (captured != (channel != null)) {
            throw new IllegalArgumentException("afn_capture_result_state_mismatch");
        }
        reason = Objects.requireNonNull(reason, "reason");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        // Offset by one so that -1 encodes as a non-negative VarInt; read undoes the shift.
        buffer.writeVarInt(replaceIndex + 1);
        buffer.writeBoolean(captured);
        if (captured) {
            writeChannel(buffer, Objects.requireNonNull(channel));
        }
        // The reason is written last, after the optional channel, so read must consume the channel
        // before reading it.
        buffer.writeUtf(reason, 128);
    }

    private static SyncNavigationProfileBuilderAfnChannelPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        int replaceIndex = buffer.readVarInt() - 1;
        boolean captured = buffer.readBoolean();
        // The boolean just read decides whether channel bytes follow, mirroring the condition in
        // write.
        NavigationProfileDefinition.AfnChannel channel = captured ? readChannel(buffer) : null;
        return new SyncNavigationProfileBuilderAfnChannelPayload(
                containerId,
                replaceIndex,
                captured,
                channel,
                buffer.readUtf(128)
        );
    }

    private static void writeChannel(RegistryFriendlyByteBuf buffer, NavigationProfileDefinition.AfnChannel channel) {
        buffer.writeUtf(channel.name(), 128);
        // The kind travels as its ordinal, so both sides need the same AfnValueKind constant
        // order.
        buffer.writeVarInt(channel.valueKind().ordinal());
        NavigationProfileBuilderPayloadCodec.writeSelector(buffer, channel.frequency().first());
        NavigationProfileBuilderPayloadCodec.writeSelector(buffer, channel.frequency().second());
    }

    private static NavigationProfileDefinition.AfnChannel readChannel(RegistryFriendlyByteBuf buffer) {
        String name = buffer.readUtf(128);
        // The kind is read into a local before the selectors because the wire puts it second,
        // while the AfnChannel constructor takes it last.
        NavigationProfileDefinition.AfnValueKind valueKind = NavigationProfileBuilderPayloadCodec.readEnum(
                NavigationProfileDefinition.AfnValueKind.values(),
                buffer.readVarInt(),
                "afn_capture_value_kind"
        );
        return new NavigationProfileDefinition.AfnChannel(
                name,
                new AfnFrequencyAddress(
                        NavigationProfileBuilderPayloadCodec.readSelector(buffer),
                        NavigationProfileBuilderPayloadCodec.readSelector(buffer)
                ),
                valueKind
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
