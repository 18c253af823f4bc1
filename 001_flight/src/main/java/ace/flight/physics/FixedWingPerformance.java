/*
 * Finds the lowest forward speeds at which wings and flaps can hold level flight. For each trial
 * speed, `trim` linearizes every sail and flap output and solves a box-constrained least-squares
 * problem with accelerated projected gradient steps. It then line-searches the actual wrench and
 * tests lift, side force and torque against the weight. `minimum` grows the speed geometrically
 * until `trim` succeeds, then bisects. `estimate` runs this search at full and at 80 % control
 * authority to get `v1` and `vr`, and also reports how far the lift center lies from the origin.
 * `flapModel` adapts flap effectors into the `FlapModel` the search and `FixedWingManeuverModel`
 * consume.
 */
package ace.flight.physics;

import java.util.List;
import java.util.function.BiFunction;

import org.joml.Vector3d;

/** Estimates minimum level-flight trim speeds from sail and flap models. */
public final class FixedWingPerformance {
    private FixedWingPerformance() {
    }

    public enum Status {
        /** The inputs were invalid or could not be sampled. */
        UNAVAILABLE,
        /** There are no wings. */
        NO_WINGS,
        /** Wings exist, but no trim was found within the searched speed range. */
        NO_TRIM,
        READY
    }

    public record Estimate(Status status, double v1, double vr, double liftCenterOffset) {
        public static Estimate unavailable() {
            return new Estimate(Status.UNAVAILABLE, 0.0, 0.0, 0.0);
        }

        public boolean ready() {
            return status == Status.READY;
        }
    }

    /** An estimate that stays valid for 100 game ticks after it was sampled. */
    public record CachedEstimate(Estimate estimate, long sampledGameTick) {
        public static CachedEstimate unavailable() {
            return new CachedEstimate(Estimate.unavailable(), Long.MIN_VALUE);
        }

        /**
         * An estimate is returned only for ages 0 through 99 ticks; a never-sampled entry or a
         * clock that went backwards gives unavailable.
         */
        public Estimate atGameTick(long currentGameTick) {
            long age = currentGameTick - sampledGameTick;
            return sampledGameTick == Long.MIN_VALUE || age < 0 || age >= 100
                    ? Estimate.unavailable()
                    : estimate;
        }
    }

    public record Wing(Vector3d arm, Vector3d normal, int tier, double density, IntegratedSailMode mode) {
        public Wing(Vector3d arm, Vector3d normal, int tier, double density) {
            this(arm, normal, tier, density, IntegratedSailMode.SAIL);
        }

        /**
         * Copies the arm and normalizes the normal, so the record does not share vectors with the
         * caller.
         */
        public Wing {
            arm = new Vector3d(arm);
            normal = new Vector3d(normal).normalize();
        }
    }

    @FunctionalInterface
    public interface FlapModel {
        /** Wrench for the given flap index at the supplied flap angle and speed. */
        SymmetricSailFlapAllocation.Wrench predict(int flapIndex, double angleDegrees, double speed);

        /**
         * With the default zero wrench, `FixedWingManeuverModel.estimate` books all of a flap's
         * neutral drag into its speed-linear term.
         */
        default SymmetricSailFlapAllocation.Wrench quadratic(int flapIndex, double angleDegrees, double speed) {
            return SymmetricSailFlapAllocation.Wrench.zero();
        }
    }

    /** Builds a flap model from the effectors; the quadratic variant keeps only integrated surfaces. */
    public static FlapModel flapModel(List<SymmetricSailFlapAllocation.Effector> models, Vector3d forward,
            Vector3d center, SymmetricSailFlapAllocation.PressureSampler environment) {
        // Same effectors, but only surfaces with an integrated model are kept; `quadratic` samples
        // these to separate speed-squared drag from the rest.
        List<SymmetricSailFlapAllocation.Effector> quadratic = models.stream()
                .map(model -> new SymmetricSailFlapAllocation.Effector(
                        model.currentAngleDeg(), model.minAngleDeg(), model.maxAngleDeg(),
                        model.rotationAxis(), model.rotationAnchor(),
                        model.surfaces().stream()
                                .filter(surface -> surface.integrated() != null)
                                .toList(),
                        model.instantAngleResponse()))
                .toList();
        // Copies taken now, so later changes to the caller's vectors do not alter the model.
        Vector3d direction = new Vector3d(forward);
        Vector3d origin = new Vector3d(center);
        return new FlapModel() {
            @Override
            public SymmetricSailFlapAllocation.Wrench predict(int flapIndex, double angleDegrees,
                    double speed) {
                return sample(models.get(flapIndex), angleDegrees, speed);
            }

            @Override
            public SymmetricSailFlapAllocation.Wrench quadratic(int flapIndex, double angleDegrees, double speed) {
                return sample(quadratic.get(flapIndex), angleDegrees, speed);
            }

            private SymmetricSailFlapAllocation.Wrench sample(SymmetricSailFlapAllocation.Effector model,
                    double angleDegrees, double speed) {
                return SymmetricSailFlapAllocation.predict(model, angleDegrees,
                        new Vector3d(direction).mul(speed), new Vector3d(), origin, origin, environment);
            }
        };
    }

    public record AngleRange(double min, double max) {
    }

    /** Estimates level-trim speeds for the given weight and a unit, horizontal forward axis. */
    public static Estimate estimate(List<Wing> wings, List<AngleRange> flapRanges, FlapModel flaps,
            Vector3d forward, double weightNewtons) {
        // Requires a unit, horizontal forward axis and a positive finite weight; anything else
        // returns unavailable.
        if (!forward.isFinite() || Math.abs(forward.lengthSquared() - 1.0) > 1.0e-6
                || Math.abs(forward.y) > 1.0e-6
                || !Double.isFinite(weightNewtons) || weightNewtons <= 1.0e-6) {
            return Estimate.unavailable();
        }
        if (wings.isEmpty()) {
            return new Estimate(Status.NO_WINGS, 0.0, 0.0, 0.0);
        }
        Vector3d trimmedCenter = new Vector3d();
        double trimmedLiftCapacity = 0.0;
        // Weights each arm by the wing's positive vertical lift capacity at unit speed, so the
        // offset is the distance of that weighted lift center from the origin.
        for (Wing wing : wings) {
            double trimmedVertical = Math.max(0, sample(wing, forward, 1.0).maxLift().y);
            trimmedCenter.fma(trimmedVertical, wing.arm());
            trimmedLiftCapacity += trimmedVertical;
        }
        double offset = trimmedLiftCapacity > 1.0e-12
                ? trimmedCenter.div(trimmedLiftCapacity).length() : 0.0;
        double v1 = minimum(wings, flapRanges, flaps, forward, weightNewtons, 1.0);
        if (!Double.isFinite(v1)) {
            return new Estimate(Status.NO_TRIM, 0.0, 0.0, offset);
        }
        // The same search at 80 % authority limits sails to 0.8 and flaps to ±24°. `vr` is raised
        // to at least 1.2 * `v1`, so `v1` = 20 gives `vr` ≥ 24.
        double vr = minimum(wings, flapRanges, flaps, forward, weightNewtons, 0.8);
        return Double.isFinite(v1) && Double.isFinite(vr)
                ? new Estimate(Status.READY, v1, Math.max(vr, v1 * 1.2), offset)
                : new Estimate(Status.NO_TRIM, 0.0, 0.0, offset);
    }

    private static IntegratedSailAerodynamics.Sample sample(
            Wing wing, Vector3d forward, double speed) {
        return IntegratedSailAerodynamics.sample(new Vector3d(forward).mul(speed), forward,
                wing.normal(), wing.density(), wing.tier(), wing.mode());
    }

    /**
     * Tries 1, 1.5, 2.25, … until a speed trims, capped at 512; if 512 fails the result is NaN.
     * This assumes that once a speed trims, faster speeds do too.
     */
    private static double minimum(List<Wing> wings, List<AngleRange> ranges, FlapModel flaps,
            Vector3d forward, double weightNewtons, double flapAuthority) {
        double lower = 0.0;
        double upper = 1.0;
        while (!trim(wings, ranges, flaps, forward, weightNewtons, upper, flapAuthority)) {
            if (upper >= 512.0) {
                return Double.NaN;
            }
            lower = upper;
            upper = Math.min(512.0, upper * 1.5);
        }
        // Twelve halvings of the bracket between the last failing and first trimming speed. For
        // example, [11.39, 17.09] narrows to about 0.0014 wide, and `upper` is always a speed that
        // trimmed.
        for (int i = 0; i < 12; i++) {
            double middle = (lower + upper) * 0.5;
            if (trim(wings, ranges, flaps, forward, weightNewtons, middle, flapAuthority)) {
                upper = middle;
            } else {
                lower = middle;
            }
        }
        return upper;
    }

    private static boolean trim(List<Wing> wings, List<AngleRange> ranges, FlapModel flaps,
            Vector3d forward, double weightNewtons, double speed, double flapAuthority) {
        int sailCount = wings.size();
        int channelCount = sailCount + ranges.size();
        List<IntegratedSailAerodynamics.Sample> samples = wings.stream()
                .map(wing -> sample(wing, forward, speed))
                .toList();
        double[] controls = new double[channelCount];
        double[] lowerLimits = new double[channelCount];
        double[] upperLimits = new double[channelCount];
        // Channels 0..sailCount-1 are sails whose value is a control level in [0,
        // `flapAuthority`]. The rest are flaps in degrees, clamped to their range and to ±30°
        // times authority. A range that misses that window cannot trim.
        for (int channel = 0; channel < channelCount; channel++) {
            lowerLimits[channel] = channel < sailCount ? 0.0
                    : Math.max(ranges.get(channel - sailCount).min(), -30.0 * flapAuthority);
            upperLimits[channel] = channel < sailCount ? flapAuthority
                    : Math.min(ranges.get(channel - sailCount).max(), 30.0 * flapAuthority);
            if (lowerLimits[channel] > upperLimits[channel]) {
                return false;
            }
            if (channel >= sailCount && upperLimits[channel] > lowerLimits[channel]) {
                // Flaps start at the normalized position of 0°: limits -20..30 give 20 / 50 = 0.4.
                controls[channel] = Math.max(0.0, Math.min(1.0,
                        -lowerLimits[channel] / (upperLimits[channel] - lowerLimits[channel])));
            }
        }
        // Maps a normalized control in [0, 1] to its physical value and returns that channel's
        // force and torque; a sail's torque is its arm crossed with its force.
        BiFunction<Integer, Double, SymmetricSailFlapAllocation.Wrench> outputs =
                (channel, normalized) -> {
                    double value = lowerLimits[channel]
                            + (upperLimits[channel] - lowerLimits[channel]) * normalized;
                    if (channel >= sailCount) {
                        return flaps.predict(channel - sailCount, value, speed);
                    }
                    Vector3d force = samples.get(channel).force(value);
                    Vector3d torque = new Vector3d(wings.get(channel).arm()).cross(force);
                    return new SymmetricSailFlapAllocation.Wrench(force, torque);
                };
        for (int outer = 0; outer < 12; outer++) {
            double[][] slopes = new double[channelCount][6];
            double[] residual = new double[6];
            // Components are normalized by weight, so the vertical target is 1.025 weights.
            residual[1] = -1.025;
            double frobeniusSquared = 0.0;
            for (int channel = 0; channel < channelCount; channel++) {
                double current = controls[channel];
                // One-sided differences at the box edges keep the probe inside [0, 1].
                double low = Math.max(0.0, current - 1.0e-3);
                double high = Math.min(1.0, current + 1.0e-3);
                var nominal = outputs.apply(channel, current);
                var lower = outputs.apply(channel, low);
                var upper = outputs.apply(channel, high);
                Vector3d dForce = new Vector3d(upper.force()).sub(lower.force())
                        .div(high - low);
                Vector3d dTorque = new Vector3d(upper.torque()).sub(lower.torque())
                        .div(high - low);
                slopes[channel] = components(dForce, dTorque, forward, weightNewtons);
                double[] base = components(nominal.force(), nominal.torque(), forward, weightNewtons);
                for (int component = 0; component < 6; component++) {
                    // `residual + Σ slope·u` is the linearized error at controls `u` relative to
                    // the target, so the solver below works only with this affine model.
                    residual[component] += base[component] - slopes[channel][component] * current;
                    // The squared Frobenius norm bounds the largest eigenvalue of SᵀS, so
                    // 1/`frobeniusSquared` is a step size that does not overshoot the quadratic.
                    frobeniusSquared += slopes[channel][component] * slopes[channel][component];
                }
            }
            double[] next = controls.clone();
            double[] extrapolated = controls.clone();
            double momentum = 1.0;
            if (frobeniusSquared > 1.0e-20) {
                // Accelerated projected gradient (FISTA) on the box [0,1]: `next` holds projected
                // iterates and `extrapolated` holds momentum points. When all slopes are near zero
                // the loop is skipped and `next` stays equal to `controls`.
                for (int iteration = 0; iteration < 1536; iteration++) {
                    double[] residualAtY = residual.clone();
                    for (int channel = 0; channel < channelCount; channel++) {
                        for (int component = 0; component < 6; component++) {
                            residualAtY[component] += slopes[channel][component] * extrapolated[channel];
                        }
                    }
                    double nextMomentum = (1.0 + Math.sqrt(1.0 + 4.0 * momentum * momentum)) / 2.0;
                    for (int channel = 0; channel < channelCount; channel++) {
                        double gradient = 0.0;
                        for (int component = 0; component < 6; component++) {
                            gradient += slopes[channel][component] * residualAtY[component];
                        }
                        double projected = Math.max(0.0, Math.min(1.0,
                                extrapolated[channel] - gradient / frobeniusSquared));
                        extrapolated[channel] = projected + (momentum - 1.0) / nextMomentum
                                * (projected - next[channel]);
                        next[channel] = projected;
                    }
                    momentum = nextMomentum;
                }
            }
            double currentScore = Double.POSITIVE_INFINITY;
            double[] accepted = controls;
            // Step lengths 1, 1/2, …, 1/128 toward the solver's answer, then 0. The last pass
            // re-evaluates the current controls, so the accepted controls never score worse than
            // before this outer iteration.
            for (int pass = 0; pass < 9; pass++) {
                double alpha = pass == 8 ? 0.0 : Math.pow(0.5, pass);
                double[] candidate = new double[channelCount];
                Vector3d force = new Vector3d();
                Vector3d torque = new Vector3d();
                for (int channel = 0; channel < channelCount; channel++) {
                    candidate[channel] = controls[channel]
                            + alpha * (next[channel] - controls[channel]);
                    var wrench = outputs.apply(channel, candidate[channel]);
                    force.add(wrench.force());
                    torque.add(wrench.torque());
                }
                Vector3d gravityResidual = new Vector3d(force).sub(0.0, weightNewtons, 0.0);
                gravityResidual.fma(-gravityResidual.dot(forward), forward);
                // Success needs lift of at least 99.9 % of weight, a non-forward force residual
                // within 4 % of weight, and a torque magnitude within 0.025 times weight; forward
                // force is left to thrust.
                if (force.y >= weightNewtons * 0.999
                        && gravityResidual.length() <= weightNewtons * 0.04
                        && torque.length() <= weightNewtons * 0.025) {
                    return true;
                }
                // Scoring aims 2.5 % above the weight, leaving margin over the 0.999 acceptance
                // bound.
                double score = score(force, torque, forward, weightNewtons * 1.025);
                if (score < currentScore) {
                    currentScore = score;
                    accepted = candidate;
                }
            }
            controls = accepted;
        }
        return false;
    }

    private static double[] components(Vector3d force, Vector3d torque, Vector3d forward,
            double weightNewtons) {
        // Drops the forward component, which thrust balances, and scales torque by 4 so it weighs
        // more against force in the fit.
        Vector3d lateralForce = new Vector3d(force).fma(-force.dot(forward), forward);
        return new double[] {
                lateralForce.x / weightNewtons, lateralForce.y / weightNewtons,
                lateralForce.z / weightNewtons, 4.0 * torque.x / weightNewtons,
                4.0 * torque.y / weightNewtons, 4.0 * torque.z / weightNewtons
        };
    }

    private static double score(Vector3d force, Vector3d torque, Vector3d forward, double weightNewtons) {
        // Modifies `force` in place; callers pass a vector built for this pass. The factor 16
        // matches the squared torque scale of 4 used in `components`.
        force.sub(0.0, weightNewtons, 0.0);
        force.fma(-force.dot(forward), forward);
        return (force.lengthSquared() + 16.0 * torque.lengthSquared())
                / (weightNewtons * weightNewtons);
    }
}
