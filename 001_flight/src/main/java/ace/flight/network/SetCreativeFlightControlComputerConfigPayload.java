/*
 * Transfers the full settings of a creative flight control computer, including the nested
 * fixed-wing block, from its screen to the block at pos. write emits the fields in declaration
 * order, handing the fixedWing section to CreativeFixedWingConfig.write partway through, and read
 * mirrors that sequence field by field before calling the canonical constructor. Because the
 * nested section sits between the sonic boom values and the final flag,
 * CreativeFixedWingConfig.read must consume exactly the bytes its write produced, or the final
 * flag is misread.
 */
package ace.flight.network;

import ace.flight.navigation.CreativeFixedWingConfig;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Every setting of a creative flight control computer from its screen: the built-in attitude,
 * altitude, velocity and angular velocity controllers, gravity compensation, sonic boom, the
 * fixed-wing limits and the computer's own default. Modes and forward travel as control indices;
 * the block entity sanitizes every value.
 */
public record SetCreativeFlightControlComputerConfigPayload(
        BlockPos pos,
        boolean attitudeDefaultEnabled,
        int attitudeMode,
        int attitudeForward,
        double attitudeKp,
        double attitudeKd,
        boolean altitudeDefaultEnabled,
        int altitudeMode,
        boolean altitudeHasSetAltitude,
        double altitudeKp,
        double altitudeKd,
        double presetAltitude,
        boolean velocityDefaultEnabled,
        double velocityKpX,
        double velocityKpY,
        double velocityKpZ,
        double velocityKdX,
        double velocityKdY,
        double velocityKdZ,
        double velocityMaxXPos,
        double velocityMaxXNeg,
        double velocityMaxYPos,
        double velocityMaxYNeg,
        double velocityMaxZPos,
        double velocityMaxZNeg,
        boolean angularDefaultEnabled,
        double angularKpX,
        double angularKpY,
        double angularKpZ,
        double angularKdX,
        double angularKdY,
        double angularKdZ,
        double angularMaxXPos,
        double angularMaxXNeg,
        double angularMaxYPos,
        double angularMaxYNeg,
        double angularMaxZPos,
        double angularMaxZNeg,
        boolean considerGravity,
        boolean sonicBoomEnabled,
        double sonicBoomSpeedThreshold,
        double sonicBoomVolumeMultiplier,
        CreativeFixedWingConfig fixedWing,
        boolean computerDefaultEnabled
) implements CustomPacketPayload {
    /**
     * Identifies the payload on the wire under the create_flight_control namespace; both sides
     * must build the same id for the payload to be matched to STREAM_CODEC.
     */
    public static final Type<SetCreativeFlightControlComputerConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_creative_flight_control_computer_config")
    );
    /**
     * ofMember lets the instance method write serve as encoder and the static read as decoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetCreativeFlightControlComputerConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetCreativeFlightControlComputerConfigPayload::write,
                    SetCreativeFlightControlComputerConfigPayload::read);

    public SetCreativeFlightControlComputerConfigPayload {
        // Position is required and copied to an immutable form, so a mutable position cannot
        // change after the payload is built.
        pos = Objects.requireNonNull(pos, "pos").immutable();
        // Checked here because write calls fixedWing.write directly; a null would otherwise
        // surface only when the payload is encoded.
        fixedWing = Objects.requireNonNull(fixedWing, "fixedWing");
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Excluding fixedWing, the layout is 8 bytes of position, 8 booleans, 3 VarInts and 31
        // doubles, 267 bytes when every index is below 128.
        buf.writeBlockPos(pos);
        // Attitude section: flag, mode and forward as VarInts, then the two gains.
        buf.writeBoolean(attitudeDefaultEnabled);
        buf.writeVarInt(attitudeMode);
        buf.writeVarInt(attitudeForward);
        buf.writeDouble(attitudeKp);
        buf.writeDouble(attitudeKd);
        // Altitude section: flag, mode, whether a preset is set, the gains, then the preset
        // altitude itself, which is sent even when the flag says none is set.
        buf.writeBoolean(altitudeDefaultEnabled);
        buf.writeVarInt(altitudeMode);
        buf.writeBoolean(altitudeHasSetAltitude);
        buf.writeDouble(altitudeKp);
        buf.writeDouble(altitudeKd);
        buf.writeDouble(presetAltitude);
        // Velocity section: flag, three proportional gains, three derivative gains, then the
        // positive and negative limit per axis in X, Y, Z order.
        buf.writeBoolean(velocityDefaultEnabled);
        buf.writeDouble(velocityKpX);
        buf.writeDouble(velocityKpY);
        buf.writeDouble(velocityKpZ);
        buf.writeDouble(velocityKdX);
        buf.writeDouble(velocityKdY);
        buf.writeDouble(velocityKdZ);
        buf.writeDouble(velocityMaxXPos);
        buf.writeDouble(velocityMaxXNeg);
        buf.writeDouble(velocityMaxYPos);
        buf.writeDouble(velocityMaxYNeg);
        buf.writeDouble(velocityMaxZPos);
        buf.writeDouble(velocityMaxZNeg);
        // The angular section repeats the velocity layout exactly, so the two blocks of thirteen
        // values differ only in their position on the wire.
        buf.writeBoolean(angularDefaultEnabled);
        buf.writeDouble(angularKpX);
        buf.writeDouble(angularKpY);
        buf.writeDouble(angularKpZ);
        buf.writeDouble(angularKdX);
        buf.writeDouble(angularKdY);
        buf.writeDouble(angularKdZ);
        buf.writeDouble(angularMaxXPos);
        buf.writeDouble(angularMaxXNeg);
        buf.writeDouble(angularMaxYPos);
        buf.writeDouble(angularMaxYNeg);
        buf.writeDouble(angularMaxZPos);
        buf.writeDouble(angularMaxZNeg);
        buf.writeBoolean(considerGravity);
        // The sonic boom threshold and multiplier are sent even when this flag is false.
        buf.writeBoolean(sonicBoomEnabled);
        buf.writeDouble(sonicBoomSpeedThreshold);
        buf.writeDouble(sonicBoomVolumeMultiplier);
        // The nested config writes itself here; anything it adds or removes shifts
        // computerDefaultEnabled and must be matched in CreativeFixedWingConfig.read.
        fixedWing.write(buf);
        // Last on the wire, so it is read only after the fixed-wing section has been fully
        // consumed.
        buf.writeBoolean(computerDefaultEnabled);
    }

    /**
     * Reads in the order write writes; the locals keep the argument order explicit.
     */
    private static SetCreativeFlightControlComputerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // Each local is read in exactly write's order; moving one line here without moving its
        // counterpart in write shifts every later value, and since most fields are doubles of
        // equal size no exception would flag it.
        BlockPos pos = buf.readBlockPos();
        boolean attitudeDefaultEnabled = buf.readBoolean();
        int attitudeMode = buf.readVarInt();
        int attitudeForward = buf.readVarInt();
        double attitudeKp = buf.readDouble();
        double attitudeKd = buf.readDouble();
        boolean altitudeDefaultEnabled = buf.readBoolean();
        int altitudeMode = buf.readVarInt();
        boolean altitudeHasSetAltitude = buf.readBoolean();
        double altitudeKp = buf.readDouble();
        double altitudeKd = buf.readDouble();
        double presetAltitude = buf.readDouble();
        boolean velocityDefaultEnabled = buf.readBoolean();
        double velocityKpX = buf.readDouble();
        double velocityKpY = buf.readDouble();
        double velocityKpZ = buf.readDouble();
        double velocityKdX = buf.readDouble();
        double velocityKdY = buf.readDouble();
        double velocityKdZ = buf.readDouble();
        double velocityMaxXPos = buf.readDouble();
        double velocityMaxXNeg = buf.readDouble();
        double velocityMaxYPos = buf.readDouble();
        double velocityMaxYNeg = buf.readDouble();
        double velocityMaxZPos = buf.readDouble();
        double velocityMaxZNeg = buf.readDouble();
        boolean angularDefaultEnabled = buf.readBoolean();
        double angularKpX = buf.readDouble();
        double angularKpY = buf.readDouble();
        double angularKpZ = buf.readDouble();
        double angularKdX = buf.readDouble();
        double angularKdY = buf.readDouble();
        double angularKdZ = buf.readDouble();
        double angularMaxXPos = buf.readDouble();
        double angularMaxXNeg = buf.readDouble();
        double angularMaxYPos = buf.readDouble();
        double angularMaxYNeg = buf.readDouble();
        double angularMaxZPos = buf.readDouble();
        double angularMaxZNeg = buf.readDouble();
        boolean considerGravity = buf.readBoolean();
        boolean sonicBoomEnabled = buf.readBoolean();
        double sonicBoomSpeedThreshold = buf.readDouble();
        double sonicBoomVolumeMultiplier = buf.readDouble();
        // The nested config decodes itself at this point in the stream, matching where write calls
        // fixedWing.write.
        CreativeFixedWingConfig fixedWing = CreativeFixedWingConfig.read(buf);
        boolean computerDefaultEnabled = buf.readBoolean();
        // The canonical constructor runs again on the receiving side, re-checking pos and
        // fixedWing.
        return new SetCreativeFlightControlComputerConfigPayload(
                pos,
                attitudeDefaultEnabled,
                attitudeMode,
                attitudeForward,
                attitudeKp,
                attitudeKd,
                altitudeDefaultEnabled,
                altitudeMode,
                altitudeHasSetAltitude,
                altitudeKp,
                altitudeKd,
                presetAltitude,
                velocityDefaultEnabled,
                velocityKpX,
                velocityKpY,
                velocityKpZ,
                velocityKdX,
                velocityKdY,
                velocityKdZ,
                velocityMaxXPos,
                velocityMaxXNeg,
                velocityMaxYPos,
                velocityMaxYNeg,
                velocityMaxZPos,
                velocityMaxZNeg,
                angularDefaultEnabled,
                angularKpX,
                angularKpY,
                angularKpZ,
                angularKdX,
                angularKdY,
                angularKdZ,
                angularMaxXPos,
                angularMaxXNeg,
                angularMaxYPos,
                angularMaxYNeg,
                angularMaxZPos,
                angularMaxZNeg,
                considerGravity,
                sonicBoomEnabled,
                sonicBoomSpeedThreshold,
                sonicBoomVolumeMultiplier,
                fixedWing,
                computerDefaultEnabled);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
