/*
 * Holds validated fixed-wing flight limits, turns them into guidance settings when enabled, and
 * carries them through NBT tags and network buffers. Every constructor chains to the compact
 * constructor, so each instance, including those rebuilt by either read method, has passed the
 * same range checks. The tag form is keyed: missing optional keys get defaults, and invalid
 * content falls back to DEFAULT. The buffer form is positional and lets validation errors
 * propagate.
 */
package ace.flight.navigation;

import ace.flight.physics.FixedWingPerformance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record CreativeFixedWingConfig(
        boolean enabled,
        double minimumSpeed,
        double rotationSpeed,
        int climbDegrees,
        int takeoffHeight,
        int approachHeight,
        int glideDegrees,
        int stabilizationDistance,
        boolean simulateLift,
        double minimumTurnRadius
) {
    /**
     * Built through the eight-argument constructor, so simulateLift is false and minimumTurnRadius
     * is 10.0. Its minimumSpeed of 8 stays below rotationSpeed 10, as validation requires.
     */
    public static final CreativeFixedWingConfig DEFAULT =
            new CreativeFixedWingConfig(false, 8.0, 10.0, 25, 30, 30, 3, 0);

    public CreativeFixedWingConfig(boolean enabled, double minimumSpeed, double rotationSpeed,
                                   int climbDegrees, int takeoffHeight, int approachHeight,
                                   int glideDegrees, int stabilizationDistance) {
        this(enabled, minimumSpeed, rotationSpeed, climbDegrees,
                takeoffHeight, approachHeight, glideDegrees, stabilizationDistance, false);
    }

    public CreativeFixedWingConfig(boolean enabled, double minimumSpeed, double rotationSpeed,
                                   int climbDegrees, int takeoffHeight, int approachHeight,
                                   int glideDegrees, int stabilizationDistance,
                                   boolean simulateLift) {
        this(enabled, minimumSpeed, rotationSpeed, climbDegrees,
                takeoffHeight, approachHeight, glideDegrees, stabilizationDistance,
                simulateLift, 10.0);
    }

    /**
     * Rejects any of these: a turn radius outside 0.01 to 1,000,000, a minimum speed that is not
     * positive or exceeds the rotation speed, a rotation speed outside 1 to 512, a climb outside 0
     * to 60 degrees, or heights, glide angle or distance that their own types reject.
     */
    public CreativeFixedWingConfig {
        if (!Double.isFinite(minimumTurnRadius) || minimumTurnRadius < 0.01 || minimumTurnRadius > 1_000_000.0
                || !Double.isFinite(minimumSpeed) || minimumSpeed <= 0.0 || minimumSpeed > rotationSpeed
                || !Double.isFinite(rotationSpeed) || rotationSpeed < 1.0 || rotationSpeed > 512.0 || climbDegrees < 0
                || climbDegrees > 60 || !FixedWingFlightHeights.valid(takeoffHeight)
                || !FixedWingFlightHeights.valid(approachHeight)
                || !FixedWingGlideAngle.valid(glideDegrees)
                || !FixedWingApproachDistance.valid(stabilizationDistance)) {
            throw new IllegalArgumentException("invalid_creative_fixed_wing_config");
        }
    }

    /**
     * Returns null when disabled. Otherwise it wraps the two speeds in a READY performance
     * estimate, fixes the other numbers at 0.0, 9.81 and 45.0, and applies the configured turn
     * radius.
     */
    public FixedWingGuidance.Settings guidance() {
        return enabled ? new FixedWingGuidance.Settings(
                new FixedWingPerformance.Estimate(FixedWingPerformance.Status.READY, minimumSpeed, rotationSpeed, 0.0),
                9.81,
                45.0,
                climbDegrees,
                takeoffHeight,
                approachHeight,
                glideDegrees,
                stabilizationDistance
        ).withMinimumTurnRadius(minimumTurnRadius) : null;
    }

    public void write(CompoundTag tag) {
        tag.putBoolean("enabled", enabled);
        tag.putBoolean("simulateLift", simulateLift);
        tag.putDouble("minimumTurnRadius", minimumTurnRadius);
        tag.putDouble("minimumSpeed", minimumSpeed);
        tag.putDouble("rotationSpeed", rotationSpeed);
        tag.putInt("climbDegrees", climbDegrees);
        // Heights, glide angle and distance write their own keys, so read must use the matching
        // readers of those types.
        new FixedWingFlightHeights(takeoffHeight, approachHeight).write(tag);
        new FixedWingGlideAngle(glideDegrees).write(tag);
        new FixedWingApproachDistance(stabilizationDistance).write(tag);
    }

    public static CreativeFixedWingConfig read(CompoundTag tag) {
        if (tag.isEmpty()) return DEFAULT;
        try {
            var heights = FixedWingFlightHeights.read(tag);
            double vr = tag.getDouble("rotationSpeed");
            // A missing minimumSpeed is derived from the rotation speed, so rotationSpeed 12 gives
            // 10. A missing rotationSpeed reads as 0.0, which fails validation and reaches the
            // catch below.
            double v1 = tag.contains("minimumSpeed") ? tag.getDouble("minimumSpeed") : vr / 1.2;
            return new CreativeFixedWingConfig(
                    tag.getBoolean("enabled"), v1, vr,
                    tag.getInt("climbDegrees"), heights.takeoff(), heights.approach(),
                    FixedWingGlideAngle.read(tag).degrees(),
                    FixedWingApproachDistance.read(tag).meters(),
                    tag.getBoolean("simulateLift"),
                    tag.contains("minimumTurnRadius") ? tag.getDouble("minimumTurnRadius") : 10.0
            );
        } catch (IllegalArgumentException invalid) {
            // Any value that the constructor or a helper reader rejects discards the whole tag and
            // returns the disabled default.
            return DEFAULT;
        }
    }

    /**
     * The read below must consume exactly this order and these types, so adding or moving a field
     * means changing both methods.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        buf.writeDouble(rotationSpeed);
        buf.writeInt(climbDegrees);
        buf.writeInt(takeoffHeight);
        buf.writeInt(approachHeight);
        buf.writeInt(glideDegrees);
        buf.writeInt(stabilizationDistance);
        buf.writeDouble(minimumSpeed);
        buf.writeBoolean(simulateLift);
        buf.writeDouble(minimumTurnRadius);
    }

    /**
     * The fields are read in writer order, which differs from the parameter order, since minimum
     * speed comes after the distances. Out-of-range packet data therefore throws
     * IllegalArgumentException here rather than falling back to DEFAULT.
     */
    public static CreativeFixedWingConfig read(RegistryFriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        double vr = buf.readDouble();
        int climb = buf.readInt();
        int takeoff = buf.readInt();
        int approach = buf.readInt();
        int glide = buf.readInt();
        int distance = buf.readInt();
        double v1 = buf.readDouble();
        boolean simulateLift = buf.readBoolean();
        double minimumTurnRadius = buf.readDouble();
        return new CreativeFixedWingConfig(enabled, v1, vr, climb, takeoff, approach, glide, distance,
                simulateLift, minimumTurnRadius);
    }
}
