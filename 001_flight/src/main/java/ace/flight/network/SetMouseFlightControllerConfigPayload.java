/*
 * Sends a mouse flight controller's settings from its screen to the block at pos, with the numeric
 * settings packed into a fixed-length double array. The array length is not on the wire: write
 * emits every element and read always pulls VALUE_COUNT doubles, so both sides must agree on that
 * constant.
 */
package ace.flight.network;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Mouse flight controller settings from its screen. values holds the 28 numbers of
 * MouseFlightControllerBlockEntity.setConfig in its order, from mouseSensitivity to
 * mouseTargetYOffset; forward travels as its control index. The block entity clamps every value.
 */
public record SetMouseFlightControllerConfigPayload(
        BlockPos pos,
        boolean enabled,
        int forwardIndex,
        double[] values,
        boolean syncRedstoneMaxAngularVelocity
) implements CustomPacketPayload {
    /**
     * Changing this changes the wire format and the constructor's length check together.
     */
    public static final int VALUE_COUNT = 28;
    public static final Type<SetMouseFlightControllerConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_mouse_flight_controller_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetMouseFlightControllerConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetMouseFlightControllerConfigPayload::write, SetMouseFlightControllerConfigPayload::read);

    public SetMouseFlightControllerConfigPayload {
        pos = Objects.requireNonNull(pos, "pos").immutable();
        // Only lengths other than 28 are rejected here; a null array throws a NullPointerException
        // at the length access.
        if (values.length != VALUE_COUNT) throw new IllegalArgumentException("mouse_flight_config_requires_28_values");
        // clone() gives the record its own array, so later writes by the caller into the passed
        // array do not change the payload.
        values = values.clone();
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(enabled);
        buf.writeVarInt(forwardIndex);
        // The 28 doubles make 224 bytes between the forward index and the trailing flag.
        for (double value : values) buf.writeDouble(value);
        buf.writeBoolean(syncRedstoneMaxAngularVelocity);
    }

    private static SetMouseFlightControllerConfigPayload read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        boolean enabled = buf.readBoolean();
        int forwardIndex = buf.readVarInt();
        double[] values = new double[VALUE_COUNT];
        for (int i = 0; i < VALUE_COUNT; i++) values[i] = buf.readDouble();
        return new SetMouseFlightControllerConfigPayload(pos, enabled, forwardIndex, values, buf.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
