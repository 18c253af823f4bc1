/*
 * Transfers a velocity coupler's enable flag, per-axis PD gains and speed limits from its screen
 * to the block at pos. The components are written in declaration order by write and read back in
 * that order by read, with the compact constructor validating pos wherever an instance is built.
 */
package ace.flight.network;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Velocity coupler settings from its screen: per-axis PD gains and the positive and negative speed limits (magnitudes, blocks per second).
 */
public record SetVelocityCouplerConfigPayload(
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
    public static final Type<SetVelocityCouplerConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_velocity_coupler_config")
    );
    /**
     * Written member by member: the record has more fields than a composite codec takes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetVelocityCouplerConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetVelocityCouplerConfigPayload::write, SetVelocityCouplerConfigPayload::read);

    public SetVelocityCouplerConfigPayload {
        // Throws NullPointerException on a null pos, then keeps an immutable copy so a mutable
        // position cannot change under the payload.
        pos = Objects.requireNonNull(pos, "pos").immutable();
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(defaultEnabled);
        buf.writeDouble(kpX);
        buf.writeDouble(kpY);
        buf.writeDouble(kpZ);
        buf.writeDouble(kdX);
        buf.writeDouble(kdY);
        buf.writeDouble(kdZ);
        // Limits go as positive then negative per axis, X before Y before Z; the whole layout is 8
        // + 1 + 12 × 8 = 105 bytes.
        buf.writeDouble(maxXPos);
        buf.writeDouble(maxXNeg);
        buf.writeDouble(maxYPos);
        buf.writeDouble(maxYNeg);
        buf.writeDouble(maxZPos);
        buf.writeDouble(maxZNeg);
    }

    private static SetVelocityCouplerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // Left-to-right argument evaluation ties each readDouble to the component in the same
        // slot, so reordering the record header needs the same change in write.
        return new SetVelocityCouplerConfigPayload(buf.readBlockPos(), buf.readBoolean(),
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
