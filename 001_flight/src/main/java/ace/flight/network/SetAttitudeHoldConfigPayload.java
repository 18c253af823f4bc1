/*
 * Sends an attitude hold's gains, mode and forward indices and enable flag from its screen to the
 * block at pos, encoding in write and decoding in read in the same order.
 */
package ace.flight.network;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Attitude hold settings from its screen. Mode and forward travel as their control indices.
 */
public record SetAttitudeHoldConfigPayload(
        BlockPos pos,
        double kp,
        double kd,
        int modeIndex,
        int forwardIndex,
        boolean defaultEnabled
) implements CustomPacketPayload {
    public static final Type<SetAttitudeHoldConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_attitude_hold_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAttitudeHoldConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetAttitudeHoldConfigPayload::write, SetAttitudeHoldConfigPayload::read);

    public SetAttitudeHoldConfigPayload {
        // Throws on a null position and stores an immutable copy of it.
        pos = Objects.requireNonNull(pos, "pos").immutable();
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeDouble(kp);
        buf.writeDouble(kd);
        // The indices go as VarInts, one byte each for values 0 to 127; a negative index takes
        // five bytes but still decodes to the same value.
        buf.writeVarInt(modeIndex);
        buf.writeVarInt(forwardIndex);
        buf.writeBoolean(defaultEnabled);
    }

    private static SetAttitudeHoldConfigPayload read(RegistryFriendlyByteBuf buf) {
        // No range check happens on decode, so any int sent for either index arrives unchanged.
        return new SetAttitudeHoldConfigPayload(buf.readBlockPos(), buf.readDouble(), buf.readDouble(),
                buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
