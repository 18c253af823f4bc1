/*
 * Estimates how tightly a fixed-wing vehicle can turn, from its observed turning behaviour across
 * physics ticks combined with an optional maneuver model and thrust snapshot, and attaches the
 * resulting bank, roll-time, thrust-margin and speed limits to guidance settings. Each update
 * samples orientation and horizontal velocity and folds closely spaced samples into exponentially
 * smoothed efficiency, roll-response and deceleration estimates. A new Limits record is built at
 * most every quarter second. All learned state returns to defaults when the structure, dimension,
 * thrust epochs or model change, or when time runs backwards.
 */
package ace.flight.navigation;

import ace.flight.physics.FixedWingManeuverModel;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class FixedWingManeuverEnvelope {
    /**
     * Minimum seconds between Limits rebuilds.
     */
    private static final double INTERVAL = 0.25d;
    /**
     * Samples further apart than this are not used for rates and clear the steady and roll-wait
     * timers.
     */
    private static final double MIN_WINDOW = 0.5d;
    /**
     * Efficiency rises toward observations with a 15 s constant and falls with 2 s; DROP_TAU also
     * governs how fast response grows.
     */
    private static final double EFFICIENCY_TAU = 15.0d, DROP_TAU = 2.0d;
    /**
     * RESPONSE_TAU decays response while bank is not lagging the command; DECEL_TAU smooths turn
     * deceleration.
     */
    private static final double RESPONSE_TAU = 30.0d, DECEL_TAU = 3.0d;

    /**
     * NaN time marks no previous sample; speed and heading are the last horizontal samples; stable
     * and rollWait count seconds.
     */
    private double time = Double.NaN, nextRefresh, speed, heading, stable, rollWait;
    private double efficiency = 1.0d, response, deceleration;
    private UUID structure;
    private String dimension;
    /**
     * Sentinels held until the first available thrust snapshot supplies real epochs.
     */
    private long topology = Long.MIN_VALUE, session = Long.MIN_VALUE;
    private NavigationControlCommand.Direction command =
            NavigationControlCommand.Direction.INHERIT;
    private Limits limits = Limits.DEFAULT;
    private FixedWingManeuverModel.Estimate previousModel =
            FixedWingManeuverModel.Estimate.unavailable();
    private int refreshes;

    FixedWingManeuverEnvelope() {
    }

    /**
     * Copies every field, including the change-detection keys, so the copy continues from the same
     * point.
     */
    FixedWingManeuverEnvelope(final FixedWingManeuverEnvelope source) {
        this.time = source.time;
        this.nextRefresh = source.nextRefresh;
        this.speed = source.speed;
        this.heading = source.heading;
        this.stable = source.stable;
        this.rollWait = source.rollWait;
        this.efficiency = source.efficiency;
        this.response = source.response;
        this.deceleration = source.deceleration;
        this.structure = source.structure;
        this.dimension = source.dimension;
        this.topology = source.topology;
        this.session = source.session;
        this.command = source.command;
        this.limits = source.limits;
        this.refreshes = source.refreshes;
        this.previousModel = source.previousModel;
    }

    /**
     * Not validated; reset to INHERIT whenever update detects a change.
     */
    void command(final NavigationControlCommand.Direction value) {
        this.command = value;
    }

    int refreshes() {
        return refreshes;
    }

    Limits limits() {
        return limits;
    }

    /**
     * Bank is printed in degrees; a NaN margin prints as NaN.
     */
    String telemetry() {
        return String.format(Locale.ROOT, "(source=%s,bank=%.2f,efficiency=%.3f,"
                + "rollSeconds=%.2f,thrustMargin=%.3f,speedLimit=%.2f)",
                limits.source(), Math.toDegrees(limits.bankRadians()),
                limits.efficiency(), limits.rollSeconds(), limits.thrustMargin(),
                limits.speedLimit());
    }

    FixedWingGuidance.Settings update(
            final FixedWingGuidance.Settings settings,
            final NavigationVehicleStateSnapshot vehicle,
            final Vector3d bodyForward,
            final NavigationThrustSnapshot thrust) {
        // Uses the current world speed as the planned speed.
        return update(settings, vehicle, bodyForward, thrust, vehicle.worldSpeed());
    }

    FixedWingGuidance.Settings update(
            final FixedWingGuidance.Settings settings,
            final NavigationVehicleStateSnapshot vehicle,
            final Vector3d bodyForward,
            final NavigationThrustSnapshot thrust,
            final double plannedSpeed) {
        // Defaults to a non-flexible approach, so speedLimit stays infinite.
        return update(settings, vehicle, bodyForward, thrust, plannedSpeed, false);
    }

    FixedWingGuidance.Settings update(
            final FixedWingGuidance.Settings settings,
            final NavigationVehicleStateSnapshot vehicle,
            final Vector3d bodyForward,
            final NavigationThrustSnapshot thrust,
            final double plannedSpeed,
            final boolean flexibleApproach) {
        final double now = vehicle.physicsTimeSeconds();
        // Thrust snapshots taken for a different vehicle are ignored.
        final NavigationThrustSnapshot epoch = thrust == null || !thrust.available()
                || thrust.vehicle() == vehicle ? thrust : null;
        final FixedWingManeuverModel.Estimate currentModel = settings.maneuverModel();
        // Mass must move over 5% and roll acceleration over max(0.01, 25%); a mass going from 1000
        // to 1040 is not a change, 1060 is.
        final boolean modelChanged = currentModel.ready() != previousModel.ready()
                || currentModel.ready() && (Math.abs(currentModel.mass()
                - previousModel.mass()) > currentModel.mass() * 0.05
                || Math.abs(currentModel.rollAcceleration()
                - previousModel.rollAcceleration()) > Math.max(
                0.01d, currentModel.rollAcceleration() * 0.25d));
        // Negative time leaves all state untouched, including previousModel, and returns settings
        // unchanged.
        if (now < 0.0d) {
            return settings;
        }
        // now < time catches a rewound clock; an unavailable snapshot never triggers a reset.
        final boolean changed = modelChanged
                || !Objects.equals(structure, vehicle.structureId())
                || !Objects.equals(dimension, vehicle.dimensionId()) || now < time
                || epoch != null && epoch.available() && (topology != epoch.topologyEpoch()
                || session != epoch.sessionEpoch());
        if (changed) {
            time = Double.NaN;
            nextRefresh = 0.0d;
            deceleration = 0.0d;
            response = 0.0d;
            rollWait = 0.0d;
            stable = 0.0d;
            efficiency = 1.0d;
            limits = Limits.DEFAULT;
            command = NavigationControlCommand.Direction.INHERIT;
        }
        // Stored after the comparison so the next call compares against this one.
        structure = vehicle.structureId();
        dimension = vehicle.dimensionId();
        previousModel = currentModel;
        if (epoch != null && epoch.available()) {
            topology = epoch.topologyEpoch();
            session = epoch.sessionEpoch();
        }
        // A second call in the same tick reuses the cached limits without resampling or
        // refreshing.
        if (now == time) {
            return settings.withManeuver(limits);
        }

        // After a reset dt is 0, so this call only records a baseline, while nextRefresh 0 forces
        // a rebuild.
        final double dt = Double.isNaN(time) ? 0.0d : now - time;
        final Quaterniond orientation = new Quaterniond(
                vehicle.quaternionX(), vehicle.quaternionY(),
                vehicle.quaternionZ(), vehicle.quaternionW());
        final Vector3d forward = orientation.transform(new Vector3d(bodyForward));
        final Vector3d up = orientation.transform(new Vector3d(0.0d, 1.0d, 0.0d));
        // Horizontal axis perpendicular to the nose; left unnormalized only when the nose points
        // nearly straight up or down.
        final Vector3d side = new Vector3d(forward)
                .cross(new Vector3d(0.0d, 1.0d, 0.0d));
        if (side.lengthSquared() > 1.0e-9d) {
            side.normalize();
        }
        // Signed roll angle: up's lean along side against its vertical part, 0 with wings level.
        final double bank = Math.atan2(up.dot(side), up.y);
        final double currentSpeed = Math.hypot(vehicle.worldVelocityX(), vehicle.worldVelocityZ());
        final double currentHeading = Math.atan2(vehicle.worldVelocityZ(), vehicle.worldVelocityX());
        // Roll rate is the body angular velocity projected on the body forward axis.
        final double rollRate = Math.abs(new Vector3d(vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ()).dot(bodyForward));
        // Rates need a short gap, speed above max(2, v1) and no ground roll.
        if (dt > 0.0d && dt <= MIN_WINDOW && currentSpeed > Math.max(
                2.0d, settings.performance().v1())
                && !command.groundRoll()) {
            // Wraps the heading change into (-π, π]; going from 350° to 10° gives +20°, not -340°.
            final double rate = Math.atan2(Math.sin(currentHeading - heading),
                    Math.cos(currentHeading - heading)) / dt;
            final double acceleration = (currentSpeed - speed) / dt;
            final double slip = Math.abs(FixedWingGuidance.headingError(
                    forward, new Vector3d(vehicle.worldVelocityX(), 0.0d,
                    vehicle.worldVelocityZ())));
            final boolean steady = Math.abs(bank) > Math.toRadians(5.0d)
                    && Math.abs(bank) < Math.toRadians(50.0d)
                    && rollRate < Math.toRadians(3.0d) && Math.abs(acceleration) < 0.5d
                    && Math.abs(vehicle.worldVelocityY()) < currentSpeed * 0.15d
                    && slip < Math.toRadians(15.0d);
            // Any unsteady sample restarts the steady-turn clock.
            stable = steady ? stable + dt : 0.0d;
            // Needs a full second steady and turning toward the bank side.
            if (stable >= 1.0d && Math.abs(rate) > 0.005d && bank * rate > 0.0d) {
                // Observed turn rate over the coordinated rate g·tan(bank)/V, clamped to [0.25,
                // 1]; at V=40, bank 30°, g=9.81 and rate 0.1 rad/s: 4/5.66 ≈ 0.71.
                final double ratio = Math.max(0.25d,
                        Math.min(1.0d, Math.abs(rate) * currentSpeed
                        / Math.max(0.01d, settings.gravity()
                        * Math.tan(Math.abs(bank)))));
                // Blend weight 1-exp(-dt/tau): dt 0.05 gives about 0.003 rising but 0.025 falling.
                efficiency += (ratio - efficiency) * (1.0d - Math.exp(-dt
                        / (ratio < efficiency ? DROP_TAU : EFFICIENCY_TAU)));
            }
            // Positive when the actual bank falls short of the commanded bank.
            final double error = Math.abs(command.turnBankRadians()) - Math.abs(bank);
            if (Math.abs(command.turnBankRadians()) > Math.toRadians(5.0d)
                    && error > Math.toRadians(3.0d)) {
                rollWait += dt;
                if (rollWait > 0.5d) {
                    // Time already waited plus remaining error over roll rate (floored at 1°/s),
                    // capped at 20 s: waited 0.6 s, 10° short at 5°/s gives 2.6 s.
                    final double estimate = rollWait + error / Math.max(
                            Math.toRadians(1.0d), rollRate);
                    response += (Math.min(20.0d, estimate) - response)
                            * (1.0d - Math.exp(-dt / DROP_TAU));
                }
            } else {
                rollWait = 0.0d;
                response *= Math.exp(-dt / RESPONSE_TAU);
            }
            // Only speed lost while banked beyond 5° counts as turn deceleration.
            final double loss = Math.abs(bank) > Math.toRadians(5.0d)
                    ? Math.max(0.0d, -acceleration) : 0.0d;
            deceleration += (loss - deceleration)
                    * (1.0d - Math.exp(-dt / DECEL_TAU));
        } else if (dt > MIN_WINDOW) {
            rollWait = 0.0d;
            stable = 0.0d;
        }
        // The baseline advances even for skipped samples so the next dt is measured from here.
        time = now;
        speed = currentSpeed;
        heading = currentHeading;

        // Epsilon absorbs rounding; the next refresh is scheduled from now, not from the previous
        // slot.
        if (now + 1.0e-9d >= nextRefresh) {
            nextRefresh = now + INTERVAL;
            refreshes++;
            final FixedWingManeuverModel.Estimate model = settings.maneuverModel();
            // Evaluation speed is the largest of vr, planned speed, current speed and 1.
            double v = Math.max(settings.performance().vr(),
                    Math.max(plannedSpeed, Math.max(1.0d, currentSpeed)));
            double maxBank = Math.min(Math.toRadians(45.0d),
                    Math.toRadians(settings.bankDegrees()));
            double margin = Double.NaN;
            double speedLimit = Double.POSITIVE_INFINITY;
            // Provisional label; the model branch overwrites it.
            String source = efficiency < 0.999d || response > 0.0d ? "observed" : "fallback";
            if (model.ready()) {
                final double thrustAcceleration = FixedWingManeuverModel
                        .forwardAcceleration(epoch, bodyForward, model);
                if (Double.isFinite(thrustAcceleration)) {
                    // Keeps 20% of thrust acceleration in reserve.
                    final double available = 0.8d * thrustAcceleration;
                    if (flexibleApproach) {
                        // The approach may slow to 1.05·vr, or to the planned speed if lower.
                        final double floor = Math.min(plannedSpeed,
                                settings.performance().vr() * 1.05d);
                        speedLimit = powerSpeed(model, available - deceleration,
                                floor, plannedSpeed);
                        v = Math.max(settings.performance().vr(),
                                Math.max(currentSpeed, speedLimit));
                    }
                    // Bisect for the steepest bank whose drag the available thrust still covers.
                    double lo = 0.0d;
                    double hi = maxBank;
                    // Ten halvings resolve the bank to maxBank/1024, about 0.044° at 45°.
                    for (int i = 0; i < 10; i++) {
                        final double mid = (lo + hi) * 0.5d;
                        if (model.drag(v, mid) + deceleration <= available) {
                            lo = mid;
                        } else {
                            hi = mid;
                        }
                    }
                    // Never below 3°, so margin goes negative when even that bank exceeds thrust.
                    maxBank = Math.min(maxBank, Math.max(Math.toRadians(3.0d), lo));
                    margin = available - model.drag(v, maxBank) - deceleration;
                    source = margin < 0.0d ? "power_deficit" : "model_and_observed";
                } else {
                    source = "model_no_fresh_thrust";
                }
            }
            // Uses the slower of evaluation and current speed; without a model only observed
            // response sets roll time.
            final double roll = model.ready() ? model.rollTime(
                    Math.max(1.0d, Math.min(v, currentSpeed)), maxBank) : 0.0d;
            limits = new Limits(maxBank, efficiency, Math.max(roll, response),
                    margin, source, speedLimit);
        }
        return settings.withManeuver(limits);
    }

    /**
     * Returns the highest speed between floor and requested whose level drag fits available, or
     * floor when none does.
     */
    private static double powerSpeed(final FixedWingManeuverModel.Estimate model,
            final double available, final double floor, final double requested) {
        // No search when already at or below the floor or when requested speed is affordable.
        if (requested <= floor || model.drag(requested, 0.0d) <= available) {
            return requested;
        }
        double upper = requested;
        for (int i = 1; i <= 16; i++) {
            // Steps down in sixteenths of the span; i=16 lands exactly on floor.
            final double candidate = requested - (requested - floor) * i / 16.0d;
            if (model.drag(candidate, 0.0d) <= available) {
                double lower = candidate;
                // Bisects between the first affordable step and the last unaffordable one,
                // refining to 1/4096 of the span.
                for (int j = 0; j < 8; j++) {
                    final double mid = (lower + upper) * 0.5d;
                    if (model.drag(mid, 0.0d) <= available) {
                        lower = mid;
                    } else {
                        upper = mid;
                    }
                }
                return lower;
            }
            upper = candidate;
        }
        return floor;
    }

    record Limits(double bankRadians, double efficiency, double rollSeconds,
                  double thrustMargin, String source, double speedLimit) {
        Limits(final double bankRadians, final double efficiency, final double rollSeconds,
                final double thrustMargin, final String source) {
            this(bankRadians, efficiency, rollSeconds, thrustMargin,
                    source, Double.POSITIVE_INFINITY);
        }

        /**
         * Neutral limits: 90° bank, efficiency 1, no roll delay, unknown margin and no speed
         * limit.
         */
        static final Limits DEFAULT = new Limits(Math.PI * 0.5d,
                1.0d, 0.0d, Double.NaN, "fallback");
    }
}
