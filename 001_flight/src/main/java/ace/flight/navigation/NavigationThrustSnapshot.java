/*
 * Holds a per-unit-mass model of what the vehicle's thrusters can deliver, and answers how much
 * inward (centripetal) acceleration is reachable. `capture` converts allocator inputs into this
 * model. It divides thruster maxima and the baseline force by mass and keeps the torque left over
 * for the allocator. `matches` and `forRead` let a reader use the model only for the exact vehicle
 * snapshot object, topology epoch and session epoch it was built from, and only while that vehicle
 * state is fresh. `maximumCentripetalAcceleration` first computes an analytic upper bound, then
 * narrows it by running `ReversibleThrusterAllocator` through `feasible`. In direct-force mode it
 * returns the command limit unchanged.
 */
package ace.flight.navigation;

import ace.flight.physics.AllocationResult;
import ace.flight.physics.ReversibleThrusterAllocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Immutable thrust model captured from the thruster allocator. Planning reads this snapshot to
 * bound the accelerations it may request.
 *
 * <p>In creative direct-force mode the thruster model is replaced by identity scales and the
 * requested acceleration is accepted as is.
 */
public record NavigationThrustSnapshot(
        @Nullable NavigationVehicleStateSnapshot vehicle,
        long topologyEpoch,
        long sessionEpoch,
        boolean available,
        String reason,
        List<Thruster> thrusters,
        List<ControllerForce> controllerForces,
        double mass,
        double actuatorToNetScale,
        double controllerToNetScale,
        double baselineX,
        double baselineY,
        double baselineZ,
        double torqueX,
        double torqueY,
        double torqueZ,
        boolean directForce
) {
    /**
     * 250 ms in nanoseconds, passed to `isFreshAt` by `matches`.
     */
    public static final long MAXIMUM_AGE_NANOS = 250_000_000L;
    /**
     * Results are scaled by 0.8, and the search bound is divided by it, so a limit of 4 caps the
     * bound at 5, and 5 × 0.8 gives back at most 4.
     */
    public static final double CENTRIPETAL_FRACTION = 0.80;

    /**
     * Every scalar must be finite, and mass and both scales must be positive. Baseline and torque
     * may be any finite value. A snapshot marked available must carry a vehicle that itself
     * reports available.
     */
    public NavigationThrustSnapshot {
        Objects.requireNonNull(reason, "reason");
        // `List.copyOf` gives unmodifiable lists, so later changes to the caller's lists cannot
        // reach the record; null elements are rejected with a `NullPointerException`.
        thrusters = List.copyOf(thrusters);
        controllerForces = List.copyOf(controllerForces);
        for (double value : new double[]{
                mass, actuatorToNetScale, controllerToNetScale, baselineX, baselineY, baselineZ,
                torqueX, torqueY, torqueZ
        }) {
            if (!Double.isFinite(value)) throw new IllegalArgumentException("non-finite thrust model");
        }
        // `&&` binds tighter than `||`, so the vehicle clause is checked only when `available` is
        // true.
        if (mass <= 0.0 || actuatorToNetScale <= 0.0 || controllerToNetScale <= 0.0
                || available && (vehicle == null || !vehicle.available())) {
            throw new IllegalArgumentException("invalid thrust model");
        }
    }

    /**
     * Builds an allocator-backed snapshot with `directForce` set to false.
     */
    public NavigationThrustSnapshot(NavigationVehicleStateSnapshot vehicle, long topologyEpoch,
            long sessionEpoch, boolean available, String reason, List<Thruster> thrusters,
            List<ControllerForce> controllerForces, double mass, double actuatorToNetScale,
            double controllerToNetScale, double baselineX, double baselineY, double baselineZ,
            double torqueX, double torqueY, double torqueZ) {
        this(vehicle, topologyEpoch, sessionEpoch, available, reason, thrusters, controllerForces,
                mass, actuatorToNetScale, controllerToNetScale, baselineX, baselineY, baselineZ,
                torqueX, torqueY, torqueZ, false);
    }

    /** Exact vehicle, topology and session match with a vehicle state no older than the maximum age. */
    public boolean matches(NavigationVehicleStateSnapshot current, long topology, long session,
            long nowNanos) {
        // `vehicle == current` compares object identity, so an equal-valued but newer vehicle
        // snapshot does not match. Because an available snapshot always has a non-null vehicle,
        // `current` is non-null by the time `isFreshAt` runs.
        return available && vehicle == current && topologyEpoch == topology
                && sessionEpoch == session && current.isFreshAt(nowNanos, MAXIMUM_AGE_NANOS);
    }

    /**
     * Returns this snapshot only while the computer is applying and the snapshot exactly matches the
     * current vehicle, topology and session and has not expired; otherwise an unavailable snapshot.
     */
    public NavigationThrustSnapshot forRead(NavigationVehicleStateSnapshot requested,
            NavigationVehicleStateSnapshot current, long topology, long session, long nowNanos,
            boolean computerApplying) {
        // Checked before availability, so even an already unavailable snapshot is replaced with
        // this reason.
        if (!computerApplying) return unavailable("computer_not_applying");
        // An unavailable snapshot is passed through so its own reason reaches the caller.
        if (!available) return this;
        return requested == current && matches(requested, topology, session, nowNanos)
                ? this : unavailable("thrust_frame_mismatch_or_stale");
    }

    public static NavigationThrustSnapshot unavailable(String reason) {
        // Unit mass and scales only satisfy the constructor's positivity checks; with `available`
        // false, nothing reads them as a model.
        return new NavigationThrustSnapshot(null, 0L, 0L, false, reason, List.of(), List.of(),
                1.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Identity model for a creative vehicle driven by direct force: unit mass and scales, no
     * thrusters and no baseline force or torque.
     */
    public static NavigationThrustSnapshot creativeDirectForce(
            NavigationVehicleStateSnapshot vehicle, long topologyEpoch, long sessionEpoch) {
        // With `directForce` true, `maximumCentripetalAcceleration` skips allocation and returns
        // the command limit.
        return new NavigationThrustSnapshot(vehicle, topologyEpoch, sessionEpoch, true,
                "creative_direct_force", List.of(), List.of(), 1.0, 1.0, 1.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, true);
    }

    /**
     * The arrays and `slots` are read in parallel by thruster index. `maximums.length` sets the
     * count, so every other array and `slots` need at least that many entries.
     */
    public static NavigationThrustSnapshot capture(
            NavigationVehicleStateSnapshot vehicle,
            long topologyEpoch,
            long sessionEpoch,
            double mass,
            double actuatorToNetScale,
            boolean ridgidbodyControllerScaling,
            double[][] armMeters,
            double[][] directions,
            double[] maximums,
            double[] halfAngles,
            double[][] baselineActuatorInputs,
            double[] externalForce,
            double[] externalTorque,
            Vector3d environmentForce,
            double[] targetTorque,
            List<? extends ReversibleThrusterAllocator.Slot> slots,
            List<ControllerForce> controllerForces
    ) {
        // A NaN, zero or near-zero mass yields an unavailable snapshot instead of an exception,
        // which would otherwise come from the constructor or from division.
        if (!Double.isFinite(mass) || mass <= 1.0e-9) {
            return unavailable("body_mass_unavailable");
        }
        List<Thruster> captured = new ArrayList<>(maximums.length);
        Vector3d baseline = new Vector3d(externalForce[0], externalForce[1], externalForce[2]);
        Vector3d torque = new Vector3d(externalTorque[0], externalTorque[1], externalTorque[2]);
        for (int index = 0; index < maximums.length; index++) {
            ReversibleThrusterAllocator.Slot slot = slots.get(index);
            // Maxima are stored as accelerations, e.g. 2000 N on 1000 kg becomes 2.0.
            double maximum = maximums[index] / mass;
            captured.add(new Thruster(
                    armMeters[index][0], armMeters[index][1], armMeters[index][2],
                    directions[index][0], directions[index][1], directions[index][2],
                    maximum, halfAngles[index], slot.linkedIndex(), slot.reverse()));
            Vector3d force = new Vector3d(
                    baselineActuatorInputs[index][0],
                    baselineActuatorInputs[index][1],
                    baselineActuatorInputs[index][2]);
            // Each thruster's baseline input adds to the net baseline force and adds arm × force
            // to the torque.
            baseline.add(force);
            torque.add(new Vector3d(armMeters[index][0], armMeters[index][1],
                    armMeters[index][2]).cross(force));
        }
        // External plus actuator baseline force is scaled to net units. Environment force is added
        // after scaling, then the sum is divided by mass. Example: actuator (10,0,0), scale 0.5,
        // environment (0,-98,0), mass 10 gives (0.5,-9.8,0).
        baseline.mul(actuatorToNetScale).add(environmentForce).div(mass);
        // Torque left for the allocator: the target minus external and baseline torque, per unit mass.
        torque.negate().add(targetTorque[0], targetTorque[1], targetTorque[2]).div(mass);
        return new NavigationThrustSnapshot(vehicle, topologyEpoch, sessionEpoch, true,
                "allocator_model", captured, controllerForces, mass, actuatorToNetScale,
                ridgidbodyControllerScaling ? 1.0 : actuatorToNetScale,
                baseline.x, baseline.y, baseline.z, torque.x, torque.y, torque.z);
    }

    /**
     * Largest centripetal acceleration along {@code inward} that the allocator can deliver on top of
     * the other controllers' reserved force, reduced by {@link #CENTRIPETAL_FRACTION}. The search is
     * bounded by a force-ball limit and by the thrusters' support in the inward direction.
     */
    public double maximumCentripetalAcceleration(int recorderIndex, Vector3d inward,
            Vector3d otherControllerInput, double commandLimit) {
        // Zero is returned for an unavailable model, a non-finite or non-positive limit, a
        // non-finite input, or an `inward` whose squared length differs from 1 by more than 1e-6.
        if (!available || !Double.isFinite(commandLimit) || commandLimit <= 0.0
                || !inward.isFinite() || Math.abs(inward.lengthSquared() - 1.0) > 1.0e-6
                || !otherControllerInput.isFinite()) {
            return 0.0;
        }
        // Direct force bypasses the 0.8 reduction.
        if (directForce) return commandLimit;
        // Reserved acceleration is the other input plus every controller force except the one
        // whose index equals `recorderIndex`, each converted from force to scaled acceleration.
        Vector3d reserved = new Vector3d(otherControllerInput);
        for (ControllerForce controller : controllerForces) {
            if (controller.index != recorderIndex) {
                reserved.add(
                        controller.x / mass * controllerToNetScale,
                        controller.y / mass * controllerToNetScale,
                        controller.z / mass * controllerToNetScale);
            }
        }

        int slots = thrusters.size();
        double[][] arms = new double[slots][3];
        double[][] directions = new double[slots][3];
        double[] maximums = new double[slots];
        double[] halfAngles = new double[slots];
        // Thrusters sharing a `linkedIndex` count once, by their largest value, so a linked pair
        // of maxima 3.0 and 2.0 contributes 3.0.
        HashMap<Integer, Double> linkedMaximums = new HashMap<>();
        HashMap<Integer, Double> linkedDirectional = new HashMap<>();
        for (int index = 0; index < slots; index++) {
            Thruster thruster = thrusters.get(index);
            arms[index] = new double[]{thruster.armX, thruster.armY, thruster.armZ};
            directions[index] = new double[]{
                    thruster.directionX, thruster.directionY, thruster.directionZ
            };
            maximums[index] = thruster.maximum;
            halfAngles[index] = thruster.halfAngle;
            // Clamping keeps `acos` from returning NaN when rounding pushes the dot product
            // slightly past ±1.
            double alignment = Math.max(-1.0, Math.min(1.0,
                    thruster.directionX * inward.x + thruster.directionY * inward.y
                            + thruster.directionZ * inward.z));
            // Angle by which `inward` lies outside the thruster's cone. Example: half angle 30°
            // and direction 60° from inward gives 30°, so support is cos 30° ≈ 0.866; inside the
            // cone support is 1.
            double outsideCone = Math.max(0.0,
                    Math.acos(alignment) - Math.toRadians(thruster.halfAngle));
            double remainingSupport = Math.max(0.0, Math.cos(outsideCone));
            linkedMaximums.merge(thruster.linkedIndex, thruster.maximum, Math::max);
            // Support below 1e-12 is treated as zero so near-perpendicular thrusters add nothing
            // to the directional bound.
            linkedDirectional.merge(thruster.linkedIndex,
                    thruster.maximum * (remainingSupport < 1.0e-12 ? 0.0 : remainingSupport),
                    Math::max);
        }

        // Both totals are converted from actuator to net units.
        double totalMaximumAcceleration = linkedMaximums.values().stream()
                .mapToDouble(Double::doubleValue).sum() * actuatorToNetScale;
        double directionalMaximum = linkedDirectional.values().stream()
                .mapToDouble(Double::doubleValue).sum() * actuatorToNetScale;
        // The reserved offset from baseline is split into a component along `inward` and a
        // perpendicular remainder.
        Vector3d reservedOffset = new Vector3d(reserved)
                .sub(baselineX, baselineY, baselineZ);
        double reservedAlongInward = reservedOffset.dot(inward);
        double perpendicularDemand = reservedOffset.sub(new Vector3d(inward)
                .mul(reservedAlongInward)).length();
        // Perpendicular demand larger than the total capacity cannot be met at any inward
        // acceleration.
        if (perpendicularDemand > totalMaximumAcceleration) return 0.0;
        // Equals sqrt(T² − p²), the largest inward extent of a ball of radius T given
        // perpendicular demand p; T=5, p=3 gives 4.
        double sphericalTangentialBound = Math.sqrt(
                Math.max(0.0, totalMaximumAcceleration - perpendicularDemand))
                * Math.sqrt(totalMaximumAcceleration + perpendicularDemand);
        // The upper bound is the smaller of limit/0.8 and both capacity bounds, each reduced by
        // the reserved inward component, and never negative.
        double upper = Math.min(
                commandLimit / CENTRIPETAL_FRACTION,
                Math.max(0.0, Math.min(
                        sphericalTangentialBound - reservedAlongInward,
                        directionalMaximum - reservedAlongInward)));
        if (!Double.isFinite(upper) || upper <= 0.0) return 0.0;

        // Bisect for the largest feasible acceleration below the upper bound.
        boolean steady = feasible(0.0, inward, reserved, arms, directions, maximums, halfAngles);
        // If the bound itself is feasible, no search is run. When zero was infeasible, the reduced
        // value is rechecked on its own, because feasibility at the bound does not imply it below.
        if (feasible(upper, inward, reserved, arms, directions, maximums, halfAngles)) {
            double accepted = Math.min(commandLimit, upper * CENTRIPETAL_FRACTION);
            return !steady && !feasible(accepted, inward, reserved, arms, directions,
                    maximums, halfAngles) ? 0.0 : accepted;
        }
        // Without a feasible zero there is no valid lower endpoint to bisect from.
        if (!steady) return 0.0;
        double lower = 0.0;
        // Nine halvings shrink the interval to upper/512 while keeping `lower` feasible.
        for (int iteration = 0; iteration < 9; iteration++) {
            double midpoint = (lower + upper) * 0.5;
            if (feasible(midpoint, inward, reserved, arms, directions,
                    maximums, halfAngles)) {
                lower = midpoint;
            } else {
                upper = midpoint;
            }
        }
        // Since `upper` ≤ limit/0.8, this result never exceeds `commandLimit`.
        return lower * CENTRIPETAL_FRACTION;
    }

    private boolean feasible(double acceleration, Vector3d inward, Vector3d reserved,
            double[][] arms, double[][] directions, double[] maximums, double[] halfAngles) {
        // The net-unit target is converted back to actuator units, reversing the scaling applied
        // in `capture`.
        Vector3d target = new Vector3d(inward).mul(acceleration).add(reserved)
                .sub(baselineX, baselineY, baselineZ).div(actuatorToNetScale);
        double[] force = {target.x, target.y, target.z};
        double[] torque = {torqueX, torqueY, torqueZ};
        // The stored residual torque is the torque target on every probe.
        AllocationResult result = new ReversibleThrusterAllocator().solve(
                arms, directions, maximums, halfAngles, force, torque, 0.0, 0.0,
                thrusters, false, 0);
        // Feasible only if, on every axis, results are finite, force error in net units is at most
        // 0.005 and torque error is at most 0.005.
        for (int index = 0; index < 3; index++) {
            if (!Double.isFinite(result.actualForce()[index])
                    || !Double.isFinite(result.actualTorque()[index])
                    || Math.abs(result.actualForce()[index] - force[index]) * actuatorToNetScale
                    > 0.005
                    || Math.abs(result.actualTorque()[index] - torque[index])
                    > 0.005) {
                return false;
            }
        }
        return true;
    }

    public record ControllerForce(int index, double x, double y, double z) {
        public ControllerForce {
            // Indices must be positive. x, y and z are raw forces, divided by mass where they are
            // reserved.
            if (index <= 0 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("invalid controller force");
            }
        }
    }

    public record Thruster(
            double armX,
            double armY,
            double armZ,
            double directionX,
            double directionY,
            double directionZ,
            double maximum,
            double halfAngle,
            int linkedIndex,
            boolean reverse
    ) implements ReversibleThrusterAllocator.Slot {
        public Thruster {
            for (double value : new double[]{
                    armX, armY, armZ, directionX, directionY, directionZ, maximum, halfAngle
            }) {
                if (!Double.isFinite(value)) throw new IllegalArgumentException("invalid thruster model");
            }
            // Half angle is in degrees within [0, 90], converted with `toRadians` during search.
            // Direction must be unit length within 1e-6, and the maximum must be non-negative.
            if (maximum < 0.0 || halfAngle < 0.0 || halfAngle > 90.0
                    || Math.abs(directionX * directionX + directionY * directionY
                    + directionZ * directionZ - 1.0) > 1.0e-6) {
                throw new IllegalArgumentException("invalid thruster constraint");
            }
        }
    }
}
