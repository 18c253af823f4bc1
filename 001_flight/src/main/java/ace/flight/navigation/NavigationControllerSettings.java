package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;

import java.util.Objects;

/** Snapshot of a controller's tuning, as a navigation terminal reads it to plan. */
public sealed interface NavigationControllerSettings permits NavigationControllerSettings.MouseFlight {
    /** Proportional and derivative gains of one axis. */
    record Pd(double kp, double kd) {
    }

    /**
     * Mouse flight controller settings: gains and rate limits for mouse and redstone control
     * (angular velocities in rad/s, accelerations in rad/s²), bank and aim limits in degrees, and
     * the camera and target offsets.
     */
    record MouseFlight(
            boolean defaultEnabled,
            BodyForwardFacing forward,
            Pd pitch,
            Pd yaw,
            Pd roll,
            Pd redstonePitch,
            Pd redstoneYaw,
            Pd redstoneRoll,
            double maxPitchVel,
            double maxYawVel,
            double maxRollVel,
            double rsMaxPitchVel,
            double rsMaxYawVel,
            double rsMaxRollVel,
            boolean syncRedstoneMaxAngularVelocity,
            double maxPitchAcc,
            double maxYawAcc,
            double maxRollAcc,
            double maxBankDegrees,
            double aggressiveTurnDegrees,
            double maxAimAngleDegrees,
            double noseCrosshairDistance,
            double sableCameraCenterYOffset,
            double mouseTargetYOffset
    ) implements NavigationControllerSettings {
        /**
         * Only the object fields are checked. Gains, rates, limits and offsets are taken as given,
         * with no range checks.
         */
        public MouseFlight {
            Objects.requireNonNull(forward, "forward");
            Objects.requireNonNull(pitch, "pitch");
            Objects.requireNonNull(yaw, "yaw");
            Objects.requireNonNull(roll, "roll");
            Objects.requireNonNull(redstonePitch, "redstonePitch");
            Objects.requireNonNull(redstoneYaw, "redstoneYaw");
            Objects.requireNonNull(redstoneRoll, "redstoneRoll");
        }
    }
}
