/*
 * Carries an attitude display's hologram height, scale, ground plane height and two visibility
 * flags from its screen to the block at pos. write and read share one field order, and the compact
 * constructor checks pos on both sides.
 */
package ace.flight.network;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Attitude display hologram settings from its screen; the block entity normalizes every value.
 */
public record SetAttitudeDisplayConfigPayload(
        BlockPos pos,
        double height,
        double scale,
        double groundPlaneHeight,
        boolean showGroundPlane,
        boolean showAxes
) implements CustomPacketPayload {
    public static final Type<SetAttitudeDisplayConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_attitude_display_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAttitudeDisplayConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetAttitudeDisplayConfigPayload::write, SetAttitudeDisplayConfigPayload::read);

    public SetAttitudeDisplayConfigPayload {
        // A null pos throws here; immutable() keeps a mutable position passed in from changing the
        // payload later.
        pos = Objects.requireNonNull(pos, "pos").immutable();
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Three doubles then two booleans after the packed position, 8 + 24 + 2 = 34 bytes, and
        // read must take them in this same order.
        buf.writeBlockPos(pos);
        buf.writeDouble(height);
        buf.writeDouble(scale);
        buf.writeDouble(groundPlaneHeight);
        buf.writeBoolean(showGroundPlane);
        buf.writeBoolean(showAxes);
    }

    private static SetAttitudeDisplayConfigPayload read(RegistryFriendlyByteBuf buf) {
        return new SetAttitudeDisplayConfigPayload(buf.readBlockPos(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readBoolean(), buf.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
