/*
 * Carries one altitude hold's settings from the client screen to the block at pos, encoding them
 * by hand in write and decoding them in read in the same fixed order. The compact constructor runs
 * on both sides, so a decoded payload gets the same null check and immutable position as one built
 * by the screen.
 */
package ace.flight.network;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Altitude hold settings from its screen: gains, mode (0 hold current, 1 hold preset, 2 minimum
 * altitude), the preset altitude and whether one is set, the capture delay of hold-current and
 * the preset step of the redstone raise and lower actions.
 */
public record SetAltitudeHoldGainsPayload(
        BlockPos pos,
        double kp,
        double kd,
        boolean defaultEnabled,
        int mode,
        boolean hasSetAltitude,
        double presetAltitude,
        double holdCurrentCaptureDelaySeconds,
        double presetAltitudeStep
) implements CustomPacketPayload {
    public static final Type<SetAltitudeHoldGainsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_altitude_hold_gains")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAltitudeHoldGainsPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetAltitudeHoldGainsPayload::write, SetAltitudeHoldGainsPayload::read);

    public SetAltitudeHoldGainsPayload {
        // Fails fast with a NullPointerException naming pos, and immutable() turns a mutable
        // position into a fixed copy so later edits by the caller cannot move the target.
        pos = Objects.requireNonNull(pos, "pos").immutable();
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The layout is fixed by order alone; with mode between 0 and 2 the VarInt takes one byte,
        // giving 8 + 8 + 8 + 1 + 1 + 1 + 8 + 8 + 8 = 51 bytes.
        buf.writeBlockPos(pos);
        buf.writeDouble(kp);
        buf.writeDouble(kd);
        buf.writeBoolean(defaultEnabled);
        buf.writeVarInt(mode);
        buf.writeBoolean(hasSetAltitude);
        buf.writeDouble(presetAltitude);
        buf.writeDouble(holdCurrentCaptureDelaySeconds);
        buf.writeDouble(presetAltitudeStep);
    }

    private static SetAltitudeHoldGainsPayload read(RegistryFriendlyByteBuf buf) {
        return new SetAltitudeHoldGainsPayload(buf.readBlockPos(), buf.readDouble(), buf.readDouble(),
                buf.readBoolean(), buf.readVarInt(), buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
