/*
 * Estimates, for a fixed-wing craft at a given speed, how quickly it can roll and how its drag
 * grows with speed and bank, and how much thrust points forward. `estimate` samples each wing and
 * flap at the reference speed and returns an `Estimate`. That estimate scales its coefficients to
 * other speeds in `drag` and `rollTime`. `Cached` reuses an estimate only within the same tick
 * window, topology and session. `forwardAcceleration` sums thruster output along the forward axis,
 * skipping the estimate's aerodynamic slots. Any invalid input returns `Estimate.unavailable()`
 * rather than an exception.
 */
package ace.flight.physics;

import ace.flight.navigation.NavigationThrustSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Converts control authority and forward thrust into short-horizon maneuver estimates.
 */
public final class FixedWingManeuverModel {
    private FixedWingManeuverModel() {
    }

    /**
     * A `normalDragPerLift` below zero (the two-argument form uses -1) tells `drag` to use the
     * analytic induced-drag curve for this wing instead of a linear drag-per-lift ratio.
     */
    public record DragWing(double q, double share, double normalDragPerLift) {
        public DragWing(double q, double share) {
            this(q, share, -1.0);
        }
    }

    public record Estimate(boolean ready, double referenceSpeed, double rollAcceleration,
            double parasite, double flapDrag, double mass, double gravity, List<DragWing> wings,
            Set<Integer> aerodynamicSlots) {
        /**
         * Takes immutable copies, so a caller cannot change the wings or slots later;
         * `List.copyOf` and `Set.copyOf` throw on null elements.
         */
        public Estimate {
            wings = List.copyOf(wings);
            aerodynamicSlots = Set.copyOf(aerodynamicSlots);
        }

        /**
         * `estimate` always returns an empty slot set, so this attaches the slots that
         * `forwardAcceleration` must ignore.
         */
        public Estimate withAerodynamicSlots(Set<Integer> slots) {
            return new Estimate(ready, referenceSpeed, rollAcceleration, parasite, flapDrag, mass, gravity, wings,
                    slots);
        }

        /**
         * Mass and reference speed are 1 so `drag` and `rollTime` never divide by zero; zero roll
         * acceleration makes `rollTime` return its 5 s fallback.
         */
        public static Estimate unavailable() {
            return new Estimate(false, 1, 0, 0, 0, 1, 9.81, List.of(), Set.of());
        }

        /**
         * Bank in radians. Wings with a known drag-per-lift ratio use it; the others use the analytic
         * induced-drag curve.
         */
        public double drag(double speed, double bank) {
            double weight = mass * gravity;
            // Level turn: at a 60° bank, cos is 0.5, so the wings must carry twice the weight.
            // Past about 84° the cosine floor of 0.1 caps this at ten weights.
            double normal = weight / Math.max(0.1, Math.cos(bank));
            double induced = 0;
            for (DragWing wing : wings) {
                double trimmedLift = normal * wing.share;
                // `q` was stored divided by the sampling speed squared, so `q * speed * speed`
                // rescales dynamic pressure to the queried speed.
                induced += wing.normalDragPerLift >= 0 ? trimmedLift * wing.normalDragPerLift
                        : 0.08 * trimmedLift * trimmedLift
                                / Math.max(1.0e-9, wing.q * speed * speed + trimmedLift);
            }
            return parasite * speed * speed + flapDrag * speed + induced / mass;
        }

        public double rollTime(double speed, double bank) {
            if (rollAcceleration <= 1.0e-9) {
                return 5;
            }
            double authority = Math.max(0.1, speed / referenceSpeed);
            // Below the reference speed authority falls with speed squared, above it only
            // linearly. For example, at half the reference speed with 2 rad/s², the acceleration
            // is 2 * 0.25 = 0.5.
            double acceleration = rollAcceleration * Math.min(authority, authority * authority);
            // Accelerates for half the roll and brakes for the other half, giving t = 2√(θ/a).
            // With θ = π/3 and a = 0.5 that is about 2.89 s, clamped to 0.5–20 s.
            return Math.min(20, Math.max(0.5, 2 * Math.sqrt(Math.abs(bank) / acceleration)));
        }
    }

    /** An estimate that stays valid for 100 ticks while topology and session are unchanged. */
    public record Cached(Estimate estimate, long tick, long topology, long session) {
        public static Cached unavailable() {
            return new Cached(Estimate.unavailable(), Long.MIN_VALUE, -1, -1);
        }

        public Estimate read(long now, long currentTopology, long currentSession) {
            // An entry that was never sampled, is from a future tick, is 100 or more ticks old, or
            // has a different topology or session is treated as unavailable.
            return tick == Long.MIN_VALUE || now < tick
                    || now - tick >= 100L
                    || topology != currentTopology
                    || session != currentSession
                    ? Estimate.unavailable()
                    : estimate;
        }
    }

    /** Estimates roll authority and drag coefficients from wing samples and flap minimum, neutral and maximum. */
    public static Estimate estimate(List<FixedWingPerformance.Wing> wings,
            List<FixedWingPerformance.AngleRange> flaps, FixedWingPerformance.FlapModel flapModel,
            Vector3d forward, Matrix3d inertia, double mass, double gravity, double speed) {
        try {
            // Moment of inertia about the forward (roll) axis, forwardᵀ·I·forward.
            double rollInertia = forward.dot(new Vector3d(forward).mul(inertia));
            if (mass <= 0 || rollInertia <= 0 || speed <= 0 || !Double.isFinite(rollInertia)) {
                return Estimate.unavailable();
            }
            double trimmedCapacity = 0;
            double maximumUp = 0;
            double maximumDown = 0;
            double parasite = 0;
            double flapDrag = 0;
            List<IntegratedSailAerodynamics.Sample> wingSamples = wings.stream()
                    .map(wing -> IntegratedSailAerodynamics.sample(
                            new Vector3d(forward).mul(speed), forward, wing.normal(),
                            wing.density(), wing.tier(), wing.mode()))
                    .toList();
            for (int i = 0; i < wings.size(); i++) {
                var sample = wingSamples.get(i);
                trimmedCapacity += Math.max(0, sample.maxLift().y);
                double wingTorque = new Vector3d(wings.get(i).arm()).cross(sample.controlForce()).dot(forward);
                maximumUp += Math.max(0, wingTorque);
                maximumDown += Math.max(0, -wingTorque);
                parasite += Math.max(0, -sample.baseDrag().dot(forward)) / (speed * speed);
            }
            for (int flap = 0; flap < flaps.size(); flap++) {
                FixedWingPerformance.AngleRange range = flaps.get(flap);
                // The flap's trim angle is zero clamped into its range, so a range of 5..30 trims
                // at 5.
                double trim = Math.max(range.min(), Math.min(range.max(), 0));
                var neutral = flapModel.predict(flap, trim, speed);
                double up = 0;
                double down = 0;
                // Torques are measured relative to the trim angle, which yields zero, so `up` and
                // `down` stay non-negative.
                for (double angle : new double[] {range.min(), trim, range.max()}) {
                    double torque = new Vector3d(flapModel.predict(flap, angle, speed).torque())
                            .sub(neutral.torque()).dot(forward);
                    up = Math.max(up, torque);
                    down = Math.max(down, -torque);
                }
                maximumUp += up;
                maximumDown += down;
                // Drag of the quadratic part scales with speed squared; the remainder is treated as linear in speed.
                var quadraticNeutral = flapModel.quadratic(flap, trim, speed);
                parasite += Math.max(0, -quadraticNeutral.force().dot(forward)) / (speed * speed);
                flapDrag += Math.max(0, -new Vector3d(neutral.force())
                        .sub(quadraticNeutral.force()).dot(forward)) / speed;
            }
            if (trimmedCapacity <= 1.0e-9) {
                return Estimate.unavailable();
            }
            double totalCapacity = trimmedCapacity;
            List<DragWing> dragWings = wingSamples.stream()
                    .map(sample -> new DragWing(sample.q() / (speed * speed),
                            Math.max(0, sample.maxLift().y) / totalCapacity,
                            sample.mode() == IntegratedSailMode.SYMMETRIC
                                    ? Math.max(0, -sample.controlDrag().dot(forward))
                                            / Math.max(1.0e-12, sample.maxLift().y)
                                    : -1.0))
                    .toList();
            // Roll acceleration is limited by the weaker direction and derated by the factor 0.35.
            double alpha = 0.35 * Math.min(maximumUp, maximumDown) / rollInertia;
            if (!Double.isFinite(alpha + parasite + flapDrag)) {
                return Estimate.unavailable();
            }
            return new Estimate(true, speed, alpha, parasite / mass, flapDrag / mass, mass, gravity, dragWings,
                    Set.of());
        } catch (RuntimeException malformedBody) {
            return Estimate.unavailable();
        }
    }

    public static double forwardAcceleration(NavigationThrustSnapshot thrust, Vector3d forward, Estimate model) {
        if (thrust == null || !thrust.available() || thrust.directForce()) {
            return Double.NaN;
        }
        HashMap<Integer, Double> groups = new HashMap<>();
        for (NavigationThrustSnapshot.Thruster thruster : thrust.thrusters()) {
            // Thrusters linked to aerodynamic slots are left out of forward thrust.
            if (model.aerodynamicSlots().contains(thruster.linkedIndex())) {
                continue;
            }
            double projected = Math.max(-1, Math.min(1,
                    new Vector3d(thruster.directionX(), thruster.directionY(),
                            thruster.directionZ()).dot(forward)));
            // Only the angle beyond the cone counts: with a direction 30° off forward and a 10°
            // half-angle, 20° is outside and cos 20° ≈ 0.94 of the maximum applies. The clamp
            // above keeps `acos` defined despite rounding.
            double outside = Math.max(0, Math.acos(projected)
                    - Math.toRadians(thruster.halfAngle()));
            // Thrusters sharing a linked index count once, at their best contribution, rather than
            // being summed.
            groups.merge(thruster.linkedIndex(), thruster.maximum() * Math.max(0, Math.cos(outside)),
                    Math::max);
        }
        return groups.values().stream().mapToDouble(Double::doubleValue).sum()
                * thrust.actuatorToNetScale();
    }
}
