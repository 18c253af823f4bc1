/*
 * Carries a flight control computer's settings from its screen to the block at pos: a default
 * flag, three integer settings as VarInts, gravity and sonic boom flags and two sonic boom
 * doubles. write and read follow one order, and the compact constructor checks pos on both sides.
 */
package ace.flight.network;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Flight control computer settings from its screen: enabled by default, allocation priority and
 * airframe mode (as ordinals), solver iterations, gravity compensation and sonic boom. The block
 * entity sanitizes every value.
 */
public record SetFlightControlComputerConfigPayload(
        BlockPos pos,
        boolean workingDefaultEnabled,
        int allocationPriority,
        int airframeMode,
        int solverIterations,
        boolean considerGravity,
        boolean sonicBoomEnabled,
        double sonicBoomSpeedThreshold,
        double sonicBoomVolumeMultiplier
) implements CustomPacketPayload {
    public static final Type<SetFlightControlComputerConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_flight_control_computer_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFlightControlComputerConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetFlightControlComputerConfigPayload::write, SetFlightControlComputerConfigPayload::read);

    public SetFlightControlComputerConfigPayload {
        // A null position throws here, and immutable() stores a copy that the caller's mutable
        // position cannot alter.
        pos = Objects.requireNonNull(pos, "pos").immutable();
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(workingDefaultEnabled);
        buf.writeVarInt(allocationPriority);
        buf.writeVarInt(airframeMode);
        // VarInts grow with magnitude: a solverIterations of 10 takes 1 byte, 200 takes 2, and any
        // negative value takes 5.
        buf.writeVarInt(solverIterations);
        buf.writeBoolean(considerGravity);
        buf.writeBoolean(sonicBoomEnabled);
        buf.writeDouble(sonicBoomSpeedThreshold);
        buf.writeDouble(sonicBoomVolumeMultiplier);
    }

    private static SetFlightControlComputerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // Arguments evaluate left to right, so the three VarInts come back in write's order:
        // priority, airframe mode, then iterations.
        return new SetFlightControlComputerConfigPayload(buf.readBlockPos(), buf.readBoolean(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
