/*
 * Sends an angular velocity coupler's enable flag, per-axis PD gains and rate limits from its
 * screen to the block at pos. write puts them on the buffer in declaration order and read rebuilds
 * the record from the same sequence, with the compact constructor checking pos on both sides.
 */
package ace.flight.network;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Angular velocity coupler settings from its screen: per-axis PD gains and the positive and negative rate limits (magnitudes, radians per second).
 */
public record SetAngularVelocityCouplerConfigPayload(
        BlockPos pos,
        boolean defaultEnabled,
        double kpX,
        double kpY,
        double kpZ,
        double kdX,
        double kdY,
        double kdZ,
        double maxXPos,
        double maxXNeg,
        double maxYPos,
        double maxYNeg,
        double maxZPos,
        double maxZNeg
) implements CustomPacketPayload {
    public static final Type<SetAngularVelocityCouplerConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_angular_velocity_coupler_config")
    );
    /**
     * Written member by member: the record has more fields than a composite codec takes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAngularVelocityCouplerConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetAngularVelocityCouplerConfigPayload::write, SetAngularVelocityCouplerConfigPayload::read);

    public SetAngularVelocityCouplerConfigPayload {
        // Rejects a missing position at construction and stores an immutable copy, so a
        // MutableBlockPos handed in by the caller cannot shift afterwards.
        pos = Objects.requireNonNull(pos, "pos").immutable();
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Fixed layout of 8 bytes for the packed position, 1 for the flag and twelve 8-byte
        // doubles, 105 bytes in all.
        buf.writeBlockPos(pos);
        buf.writeBoolean(defaultEnabled);
        buf.writeDouble(kpX);
        buf.writeDouble(kpY);
        buf.writeDouble(kpZ);
        buf.writeDouble(kdX);
        buf.writeDouble(kdY);
        buf.writeDouble(kdZ);
        buf.writeDouble(maxXPos);
        buf.writeDouble(maxXNeg);
        buf.writeDouble(maxYPos);
        buf.writeDouble(maxYNeg);
        buf.writeDouble(maxZPos);
        buf.writeDouble(maxZNeg);
    }

    private static SetAngularVelocityCouplerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the chained reads consume the fields in
        // write's order; two swapped doubles here would decode without error but land in each
        // other's field.
        return new SetAngularVelocityCouplerConfigPayload(buf.readBlockPos(), buf.readBoolean(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
