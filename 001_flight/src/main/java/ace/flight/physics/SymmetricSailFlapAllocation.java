/*
 * Chooses target angles for a set of hinged control surfaces so that their combined aerodynamic
 * force and torque come as close as possible to a requested force and torque. `solve` starts each
 * effector at a preferred or current angle inside step-limited bounds. It then runs seven
 * coordinate-descent passes. Each pass takes every effector in turn, removes its wrench from the
 * running totals, grid-searches a shrinking angle window and writes back the best-scoring angle.
 * `predict` gives each candidate's wrench by rotating the effector's surfaces about its hinge and
 * sampling one of three force models. `score` and `solutionScore` weight torque error above force
 * error and add penalties for moving away from the neutral and preferred wrenches.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public final class SymmetricSailFlapAllocation {
    /**
     * Default parallel drag scalar for a Surface, and the fallback when a supplied value is
     * negative or not finite.
     */
    public static final double NORMAL_DRAG_SCALAR = 1.75;
    /**
     * Default directionless drag scalar, and the fallback `sanitizeDragScalar` uses for the
     * directionless term.
     */
    public static final double DIRECTIONLESS_DRAG_SCALAR = 0.068882026D;
    /**
     * The first pass samples 17 evenly spaced angles across the whole reachable range, both ends
     * included.
     */
    private static final int FULL_GRID_SEGMENTS = 16;
    /**
     * Later passes sample 9 angles inside a window around the current choice.
     */
    private static final int LOCAL_GRID_SEGMENTS = 8;
    /**
     * Number of coordinate-descent sweeps over all effectors; each sweep after the first narrows
     * the search window by a factor of four.
     */
    private static final int COORDINATE_PASSES = 7;
    /**
     * Squared torque error is multiplied by this before being added to squared force error, so a
     * unit of torque error costs 16 times a unit of force error.
     */
    private static final double TORQUE_ERROR_WEIGHT = 16.0D;
    /**
     * Weight on how far an effector's wrench moves from its wrench at the neutral angle, which
     * discourages large deflections that buy little accuracy.
     */
    private static final double CONTROL_EFFORT_WEIGHT = 0.02D;
    /**
     * Weight on how far an effector's wrench moves from its wrench at the preferred angle; it
     * applies only when preferred angles are given.
     */
    private static final double TARGET_CHANGE_WEIGHT = 0.08D;
    /**
     * Tolerance used both for score ties and for angle-distance ties, and as the smallest angle
     * limit treated as nonzero when normalising angles.
     */
    private static final double SCORE_EPSILON = 1.0E-9D;

    private SymmetricSailFlapAllocation() {
    }

    @FunctionalInterface
    public interface PressureSampler {
        double getPressure(double x, double y, double z);

        /**
         * The default density of zero is what `predict` passes to the integrated surface model
         * unless an implementation overrides it.
         */
        default double integratedDensity(double x, double y, double z) {
            return 0.0D;
        }

        /**
         * The default ignores the world point and returns a copy of the body point velocity.
         */
        default Vector3d relativeVelocity(Vector3d worldPoint, Vector3d bodyPointVelocity) {
            return new Vector3d(bodyPointVelocity);
        }

        default Vector3d force(
                Surface surface,
                Vector3d worldPoint,
                Vector3d unitNormal,
                Vector3d relativeVelocity,
                double pressure
        ) {
            // Force is -p·k_par·(n·v)·n − p·k_dir·v, opposing motion. For example, with n=(0,1,0),
            // v=(0,-10,0), p=1 and default scalars: the normal term is 17.5 along +y and the
            // directionless term is 0.68882026 along +y, giving (0, 18.18882026, 0).
            return new Vector3d(unitNormal)
                    .mul(-pressure * surface.parallelDragScalar() * unitNormal.dot(relativeVelocity))
                    .fma(-pressure * surface.directionlessDragScalar(), relativeVelocity);
        }
    }

    /**
     * A single face of an effector, described in the effector's current pose. Its force comes from
     * `integrated` if that is present, otherwise from `synaxis`, otherwise from the pressure
     * sampler.
     */
    public record Surface(
            Vector3d center,
            Vector3d normal,
            double parallelDragScalar,
            double directionlessDragScalar,
            String blockClassName,
            SynaxisFlapAerodynamics.Sample synaxis,
            IntegratedFlapAerodynamics integrated
    ) {
        /**
         * Builds a Surface with no integrated model, so `predict` tries the synaxis sample or the
         * pressure sampler instead.
         */
        public Surface(
                Vector3d center,
                Vector3d normal,
                double parallelDragScalar,
                double directionlessDragScalar,
                String blockClassName,
                SynaxisFlapAerodynamics.Sample synaxis
        ) {
            this(center, normal, parallelDragScalar, directionlessDragScalar, blockClassName, synaxis, null);
        }

        /**
         * Builds a Surface with neither aerodynamic sample, so `predict` uses the pressure-sampler
         * path.
         */
        public Surface(
                Vector3d center,
                Vector3d normal,
                double parallelDragScalar,
                double directionlessDragScalar,
                String blockClassName
        ) {
            this(center, normal, parallelDragScalar, directionlessDragScalar, blockClassName, null);
        }

        public Surface(Vector3d center, Vector3d normal, double parallelDragScalar, double directionlessDragScalar) {
            this(center, normal, parallelDragScalar, directionlessDragScalar, null);
        }

        /**
         * Builds a Surface that uses both default drag scalars.
         */
        public Surface(Vector3d center, Vector3d normal) {
            this(center, normal, NORMAL_DRAG_SCALAR, DIRECTIONLESS_DRAG_SCALAR);
        }

        /**
         * The center is copied and the normal is normalised, so callers may pass any nonzero
         * length. Drag scalars that are NaN, infinite or negative become the defaults; zero is
         * kept.
         */
        public Surface {
            center = new Vector3d(center);
            normal = new Vector3d(normal).normalize();
            parallelDragScalar = sanitizeDragScalar(parallelDragScalar, NORMAL_DRAG_SCALAR);
            directionlessDragScalar = sanitizeDragScalar(directionlessDragScalar, DIRECTIONLESS_DRAG_SCALAR);
        }
    }

    /**
     * One rotating control surface group: its angle limits, its hinge axis and anchor, and the
     * surfaces that move together when it turns.
     */
    public record Effector(
            double currentAngleDeg,
            double minAngleDeg,
            double maxAngleDeg,
            Vector3d rotationAxis,
            Vector3d rotationAnchor,
            List<Surface> surfaces,
            boolean instantAngleResponse
    ) {
        /**
         * Builds an Effector with `instantAngleResponse` set to false.
         */
        public Effector(
                double currentAngleDeg,
                double minAngleDeg,
                double maxAngleDeg,
                Vector3d rotationAxis,
                Vector3d rotationAnchor,
                List<Surface> surfaces
        ) {
            this(currentAngleDeg, minAngleDeg, maxAngleDeg, rotationAxis, rotationAnchor, surfaces, false);
        }

        public Effector {
            // Swapped limits are reordered, so (30, -20) becomes min -20 and max 30. Every later
            // clamp relies on min <= max.
            double normalizedMin = Math.min(minAngleDeg, maxAngleDeg);
            double normalizedMax = Math.max(minAngleDeg, maxAngleDeg);
            minAngleDeg = normalizedMin;
            maxAngleDeg = normalizedMax;
            // The axis is stored as a unit vector because `rotateAroundAxis` needs a unit axis.
            rotationAxis = new Vector3d(rotationAxis).normalize();
            rotationAnchor = new Vector3d(rotationAnchor);
            // `List.copyOf` makes the surface list immutable and rejects null elements.
            surfaces = List.copyOf(surfaces);
        }
    }

    /**
     * A force paired with a torque about the center of mass; both vectors are copied, and `add`
     * returns a new Wrench.
     */
    public record Wrench(Vector3d force, Vector3d torque) {
        public Wrench {
            force = new Vector3d(force);
            torque = new Vector3d(torque);
        }

        public static Wrench zero() {
            return new Wrench(new Vector3d(), new Vector3d());
        }

        public Wrench add(Wrench other) {
            return new Wrench(
                    new Vector3d(force).add(other.force),
                    new Vector3d(torque).add(other.torque)
            );
        }
    }

    public record Result(double[] targetAnglesDeg, Wrench predictedWrench) {
        public Result {
            // The angle array is cloned on construction, so later changes to the solver's working
            // array do not reach the result.
            targetAnglesDeg = targetAnglesDeg.clone();
        }
    }

    /**
     * Solves with no preferred angles and an infinite step limit; `reachableSearchBounds` then
     * gives each effector its full angle limits.
     */
    public static Result solve(
            List<Effector> effectors,
            double[] targetForce,
            double[] targetTorque,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler
    ) {
        return solve(
                effectors,
                targetForce,
                targetTorque,
                bodyLinearVelocity,
                bodyAngularVelocity,
                velocityRotationPoint,
                centerOfMass,
                pressureSampler,
                null,
                Double.POSITIVE_INFINITY
        );
    }

    public static Result solve(
            List<Effector> effectors,
            double[] targetForce,
            double[] targetTorque,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler,
            double[] preferredAnglesDeg,
            double maxTargetStepDeg
    ) {
        int count = effectors.size();
        // With no effectors, there are no angles and the predicted wrench is zero.
        if (count == 0) {
            return new Result(new double[0], Wrench.zero());
        }

        double[] angles = new double[count];
        double[] preferredTargets = new double[count];
        List<Wrench> selectedWrenches = new ArrayList<>(count);
        List<Wrench> neutralWrenches = new ArrayList<>(count);
        List<Wrench> preferredWrenches = new ArrayList<>(count);
        List<SearchBounds> searchBounds = new ArrayList<>(count);
        Vector3d totalForce = new Vector3d();
        Vector3d totalTorque = new Vector3d();

        for (int i = 0; i < count; i++) {
            Effector effector = effectors.get(i);
            // The neutral angle is zero clamped into the limits; for limits [10, 40] it is 10. Its
            // wrench is the baseline for the control-effort penalty.
            double neutralAngle = clamp(0.0D, effector.minAngleDeg(), effector.maxAngleDeg());
            neutralWrenches.add(predict(
                    effector,
                    neutralAngle,
                    bodyLinearVelocity,
                    bodyAngularVelocity,
                    velocityRotationPoint,
                    centerOfMass,
                    pressureSampler
            ));

            // The stored current angle may lie outside (-180, 180] or outside the limits, so it is
            // wrapped and then clamped before use.
            double currentAngle = clamp(
                    normalizeDegrees(effector.currentAngleDeg()),
                    effector.minAngleDeg(),
                    effector.maxAngleDeg()
            );
            // The preferred angle falls back to the current angle. It is then clamped into the
            // step-limited bounds, so the starting point is always reachable.
            double preferredAngle = preferredAngle(preferredAnglesDeg, i, currentAngle, effector);
            SearchBounds bounds = reachableSearchBounds(effector, currentAngle, preferredAngle, maxTargetStepDeg);
            preferredAngle = clamp(preferredAngle, bounds.min(), bounds.max());
            searchBounds.add(bounds);
            angles[i] = preferredAngle;
            preferredTargets[i] = preferredAngle;
            Wrench wrench = predict(
                    effector,
                    preferredAngle,
                    bodyLinearVelocity,
                    bodyAngularVelocity,
                    velocityRotationPoint,
                    centerOfMass,
                    pressureSampler
            );
            selectedWrenches.add(wrench);
            // Null entries turn off the target-change penalty in `score` when no preferred array
            // was supplied.
            preferredWrenches.add(preferredAnglesDeg == null ? null : wrench);
            // totalForce and totalTorque always equal the sum of selectedWrenches; the update
            // after each effector's search keeps this true.
            totalForce.add(wrench.force());
            totalTorque.add(wrench.torque());
        }

        for (int pass = 0; pass < COORDINATE_PASSES; pass++) {
            for (int i = 0; i < count; i++) {
                Effector effector = effectors.get(i);
                Wrench previous = selectedWrenches.get(i);
                Wrench neutral = neutralWrenches.get(i);
                Wrench preferred = preferredWrenches.get(i);
                SearchBounds bounds = searchBounds.get(i);
                // The effector's own contribution is removed so that each candidate can be scored
                // against everything else held fixed.
                Vector3d forceWithout = new Vector3d(totalForce).sub(previous.force());
                Vector3d torqueWithout = new Vector3d(totalTorque).sub(previous.torque());

                double fullSpan = bounds.max() - bounds.min();
                // Pass 0 searches the whole range; pass p searches ±fullSpan/4^p around the
                // current angle. For bounds [-30, 30], the half-widths are 15 in pass 1, 3.75 in
                // pass 2 and about 0.0146 in pass 6.
                double searchHalfSpan = pass == 0 ? fullSpan * 0.5D : fullSpan / Math.pow(4.0D, pass);
                double searchMin = pass == 0 ? bounds.min() : Math.max(bounds.min(), angles[i] - searchHalfSpan);
                double searchMax = pass == 0 ? bounds.max() : Math.min(bounds.max(), angles[i] + searchHalfSpan);
                int segments = pass == 0 ? FULL_GRID_SEGMENTS : LOCAL_GRID_SEGMENTS;
                // The current angle is scored first. A candidate replaces it only when it scores
                // lower by more than SCORE_EPSILON, or ties within SCORE_EPSILON and lies closer
                // to the preferred angle.
                double bestAngle = angles[i];
                Wrench bestWrench = previous;
                double bestScore = score(
                        new Vector3d(forceWithout).add(previous.force()),
                        new Vector3d(torqueWithout).add(previous.torque()),
                        targetForce,
                        targetTorque,
                        previous,
                        neutral,
                        preferred,
                        bestAngle,
                        effector
                );

                for (int sample = 0; sample <= segments; sample++) {
                    // The fraction runs from 0 to 1 inclusive, so both window ends are sampled. In
                    // pass 0 over [-30, 30], the 16 segments are 3.75 degrees apart.
                    double fraction = segments == 0 ? 0.0D : (double) sample / segments;
                    double candidate = searchMin + (searchMax - searchMin) * fraction;
                    Wrench candidateWrench = predict(
                            effector,
                            candidate,
                            bodyLinearVelocity,
                            bodyAngularVelocity,
                            velocityRotationPoint,
                            centerOfMass,
                            pressureSampler
                    );
                    double candidateScore = score(
                            new Vector3d(forceWithout).add(candidateWrench.force()),
                            new Vector3d(torqueWithout).add(candidateWrench.torque()),
                            targetForce,
                            targetTorque,
                            candidateWrench,
                            neutral,
                            preferred,
                            candidate,
                            effector
                    );
                    // Because && binds tighter than ||, the preference check applies only to
                    // near-ties.
                    if (candidateScore + SCORE_EPSILON < bestScore
                            || Math.abs(candidateScore - bestScore) <= SCORE_EPSILON
                            && closerToPreferred(candidate, bestAngle, preferredTargets[i])) {
                        bestScore = candidateScore;
                        bestAngle = candidate;
                        bestWrench = candidateWrench;
                    }
                }

                // When the window contains zero, exactly zero is also tried. It wins even if it is
                // up to SCORE_EPSILON worse, which pulls near-indifferent effectors back to zero
                // deflection.
                if (searchMin <= 0.0D && searchMax >= 0.0D) {
                    Wrench zeroWrench = predict(
                            effector,
                            0.0D,
                            bodyLinearVelocity,
                            bodyAngularVelocity,
                            velocityRotationPoint,
                            centerOfMass,
                            pressureSampler
                    );
                    double zeroScore = score(
                            new Vector3d(forceWithout).add(zeroWrench.force()),
                            new Vector3d(torqueWithout).add(zeroWrench.torque()),
                            targetForce,
                            targetTorque,
                            zeroWrench,
                            neutral,
                            preferred,
                            0.0D,
                            effector
                    );
                    if (zeroScore <= bestScore + SCORE_EPSILON) {
                        bestScore = zeroScore;
                        bestAngle = 0.0D;
                        bestWrench = zeroWrench;
                    }
                }

                // The running totals are rebuilt from the values without this effector, keeping
                // them equal to the sum of the selected wrenches for the next effector.
                angles[i] = bestAngle;
                selectedWrenches.set(i, bestWrench);
                totalForce.set(forceWithout).add(bestWrench.force());
                totalTorque.set(torqueWithout).add(bestWrench.torque());
            }
        }

        // The predicted wrench is the running total after the last pass, so it matches the
        // returned angles.
        return new Result(angles, new Wrench(totalForce, totalTorque));
    }

    /**
     * Rotates each surface by the shortest signed turn from the current angle to the target, about
     * the axis through the anchor. Its velocity is ω × (center − velocityRotationPoint) + v. Force
     * comes from the chosen model, and torque is taken about the center of mass.
     */
    public static Wrench predict(
            Effector effector,
            double targetAngleDeg,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler
    ) {
        if (effector.surfaces().isEmpty()) {
            return Wrench.zero();
        }

        // The turn is wrap-aware. From a current angle of 170 to a target of -170, the difference
        // is -340, which normalises to +20 degrees.
        double deltaRad = Math.toRadians(shortestDegrees(effector.currentAngleDeg(), targetAngleDeg));
        Vector3d axis = effector.rotationAxis();
        Vector3d anchor = effector.rotationAnchor();
        Vector3d totalForce = new Vector3d();
        Vector3d totalTorque = new Vector3d();

        for (Surface surface : effector.surfaces()) {
            Vector3d relative = new Vector3d(surface.center()).sub(anchor);
            Vector3d center = rotateAroundAxis(relative, axis, deltaRad).add(anchor);
            Vector3d normal = rotateAroundAxis(surface.normal(), axis, deltaRad).normalize();
            Vector3d velocityArm = new Vector3d(center).sub(velocityRotationPoint);
            Vector3d pointVelocity = new Vector3d(bodyAngularVelocity)
                    .cross(velocityArm, new Vector3d())
                    .add(bodyLinearVelocity);
            Vector3d force;
            if (surface.integrated() != null) {
                // The integrated model receives the rotated normal, the point velocity and the
                // sampler's density at the rotated center.
                force = surface.integrated().sample(
                        normal,
                        pointVelocity,
                        pressureSampler.integratedDensity(center.x, center.y, center.z)
                ).force(1.0D);
            } else if (surface.synaxis() != null) {
                force = surface.synaxis().force(normal, pointVelocity);
            } else {
                double pressure = pressureSampler.getPressure(center.x, center.y, center.z);
                // In the pressure path, a surface with non-finite or non-positive pressure
                // contributes neither force nor torque.
                if (!Double.isFinite(pressure) || pressure <= 0.0D) {
                    continue;
                }
                force = pressureSampler.force(surface, center, normal, pointVelocity, pressure);
            }
            // The torque arm is measured from the center of mass, while the velocity arm above is
            // measured from velocityRotationPoint.
            Vector3d arm = new Vector3d(center).sub(centerOfMass);
            Vector3d torque = arm.cross(force, new Vector3d());
            totalForce.add(force);
            totalTorque.add(torque);
        }

        return new Wrench(totalForce, totalTorque);
    }

    private static double sanitizeDragScalar(double value, double fallback) {
        // Rejects NaN, infinities and negative values; zero passes through.
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    /**
     * Rodrigues rotation: v·cos + (k×v)·sin + k(k·v)(1−cos), which is correct only for a unit axis
     * k. For example, rotating (1,0,0) by 90 degrees about z gives (0,1,0).
     */
    private static Vector3d rotateAroundAxis(Vector3d vector, Vector3d axis, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dot = axis.dot(vector);
        Vector3d cross = new Vector3d(axis).cross(vector);
        return new Vector3d(vector)
                .mul(cos)
                .add(cross.mul(sin))
                .fma(dot * (1.0D - cos), axis);
    }

    /**
     * Scores one effector's candidate in the context of the full wrench. The terms are the
     * weighted error to the target, the effort from neutral, the change from the preferred wrench
     * (if any) and a tiny angle penalty.
     */
    private static double score(
            Vector3d force,
            Vector3d torque,
            double[] targetForce,
            double[] targetTorque,
            Wrench effectorWrench,
            Wrench neutralWrench,
            Wrench preferredWrench,
            double angleDeg,
            Effector effector
    ) {
        double fx = force.x - component(targetForce, 0);
        double fy = force.y - component(targetForce, 1);
        double fz = force.z - component(targetForce, 2);
        double tx = torque.x - component(targetTorque, 0);
        double ty = torque.y - component(targetTorque, 1);
        double tz = torque.z - component(targetTorque, 2);
        // The angle is normalised by the larger absolute limit. For limits [-20, 40] and an angle
        // of 20, that gives 0.5 and a penalty of 2.5e-7, small enough to matter only in near-ties.
        double maxAbs = Math.max(Math.abs(effector.minAngleDeg()), Math.abs(effector.maxAngleDeg()));
        double normalizedAngle = maxAbs > SCORE_EPSILON ? angleDeg / maxAbs : 0.0D;
        double anglePenalty = 1.0E-6D * normalizedAngle * normalizedAngle;
        double targetChangePenalty = preferredWrench == null
                ? 0.0D
                : TARGET_CHANGE_WEIGHT * controlEffortScore(effectorWrench, preferredWrench);
        return weightedError(fx, fy, fz, tx, ty, tz)
                + CONTROL_EFFORT_WEIGHT * controlEffortScore(effectorWrench, neutralWrench)
                + targetChangePenalty
                + anglePenalty;
    }

    /**
     * Weighted squared wrench error only. A force error of (1,0,0) and a torque error of (0,0,0.5)
     * give 1 + 16·0.25 = 5.
     */
    public static double errorScore(Wrench wrench, double[] targetForce, double[] targetTorque) {
        double fx = wrench.force().x - component(targetForce, 0);
        double fy = wrench.force().y - component(targetForce, 1);
        double fz = wrench.force().z - component(targetForce, 2);
        double tx = wrench.torque().x - component(targetTorque, 0);
        double ty = wrench.torque().y - component(targetTorque, 1);
        double tz = wrench.torque().z - component(targetTorque, 2);
        return weightedError(fx, fy, fz, tx, ty, tz);
    }

    /**
     * Scores an angle set with no target-change term.
     */
    public static double solutionScore(
            List<Effector> effectors,
            double[] targetAnglesDeg,
            double[] targetForce,
            double[] targetTorque,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler
    ) {
        return solutionScore(
                effectors,
                targetAnglesDeg,
                targetForce,
                targetTorque,
                bodyLinearVelocity,
                bodyAngularVelocity,
                velocityRotationPoint,
                centerOfMass,
                pressureSampler,
                null
        );
    }

    /**
     * Recomputes totals from the given angles; effectors beyond the array length use their current
     * angle. The angle penalty is not included, and preferred angles here are clamped only to the
     * effector limits, not to step bounds.
     */
    public static double solutionScore(
            List<Effector> effectors,
            double[] targetAnglesDeg,
            double[] targetForce,
            double[] targetTorque,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler,
            double[] preferredAnglesDeg
    ) {
        Vector3d totalForce = new Vector3d();
        Vector3d totalTorque = new Vector3d();
        double controlEffort = 0.0D;
        double targetChange = 0.0D;

        for (int i = 0; i < effectors.size(); i++) {
            Effector effector = effectors.get(i);
            double targetAngle = i < targetAnglesDeg.length
                    ? clamp(normalizeDegrees(targetAnglesDeg[i]), effector.minAngleDeg(), effector.maxAngleDeg())
                    : clamp(normalizeDegrees(effector.currentAngleDeg()), effector.minAngleDeg(), effector.maxAngleDeg());
            double neutralAngle = clamp(0.0D, effector.minAngleDeg(), effector.maxAngleDeg());
            Wrench targetWrench = predict(
                    effector,
                    targetAngle,
                    bodyLinearVelocity,
                    bodyAngularVelocity,
                    velocityRotationPoint,
                    centerOfMass,
                    pressureSampler
            );
            Wrench neutralWrench = predict(
                    effector,
                    neutralAngle,
                    bodyLinearVelocity,
                    bodyAngularVelocity,
                    velocityRotationPoint,
                    centerOfMass,
                    pressureSampler
            );
            totalForce.add(targetWrench.force());
            totalTorque.add(targetWrench.torque());
            controlEffort += controlEffortScore(targetWrench, neutralWrench);
            if (preferredAnglesDeg != null) {
                double currentAngle = clamp(
                        normalizeDegrees(effector.currentAngleDeg()),
                        effector.minAngleDeg(),
                        effector.maxAngleDeg()
                );
                double preferredAngle = preferredAngle(preferredAnglesDeg, i, currentAngle, effector);
                Wrench preferredWrench = predict(
                        effector,
                        preferredAngle,
                        bodyLinearVelocity,
                        bodyAngularVelocity,
                        velocityRotationPoint,
                        centerOfMass,
                        pressureSampler
                );
                targetChange += controlEffortScore(targetWrench, preferredWrench);
            }
        }

        return errorScore(new Wrench(totalForce, totalTorque), targetForce, targetTorque)
                + CONTROL_EFFORT_WEIGHT * controlEffort
                + TARGET_CHANGE_WEIGHT * targetChange;
    }

    /**
     * A closed angle interval in degrees; `reachableSearchBounds` returns min <= max when the
     * effector's limits overlap the current angle ± step.
     */
    public record SearchBounds(double min, double max) {
    }

    public static SearchBounds reachableSearchBounds(
            Effector effector,
            double currentAngle,
            double preferredAngle,
            double maxTargetStepDeg
    ) {
        // A NaN, infinite or negative step means no step limit, so the full effector range is
        // used.
        if (!Double.isFinite(maxTargetStepDeg) || maxTargetStepDeg < 0.0D) {
            return new SearchBounds(effector.minAngleDeg(), effector.maxAngleDeg());
        }
        // The step is capped at 180. The bounds intersect the limits, current ± step and preferred
        // ± step. With limits [-30, 30], current 0, preferred 20 and step 5, this gives [15, 5],
        // which is empty, so current ± step gives [-5, 5].
        double step = Math.min(180.0D, maxTargetStepDeg);
        double min = Math.max(effector.minAngleDeg(), Math.max(currentAngle - step, preferredAngle - step));
        double max = Math.min(effector.maxAngleDeg(), Math.min(currentAngle + step, preferredAngle + step));
        if (min <= max) {
            return new SearchBounds(min, max);
        }
        return new SearchBounds(
                Math.max(effector.minAngleDeg(), currentAngle - step),
                Math.min(effector.maxAngleDeg(), currentAngle + step)
        );
    }

    /**
     * Uses the fallback when the array is null or too short, or the entry is not finite; otherwise
     * the entry is wrapped. The result is then clamped to the limits.
     */
    private static double preferredAngle(
            double[] preferredAnglesDeg,
            int index,
            double fallbackAngle,
            Effector effector
    ) {
        double angle = preferredAnglesDeg == null || index >= preferredAnglesDeg.length
                || !Double.isFinite(preferredAnglesDeg[index])
                ? fallbackAngle
                : normalizeDegrees(preferredAnglesDeg[index]);
        return clamp(angle, effector.minAngleDeg(), effector.maxAngleDeg());
    }

    private static boolean closerToPreferred(double candidate, double bestAngle, double preferredAngle) {
        // Distances are wrap-aware. With preferred 170, candidate -175 and best 150, the distances
        // are 15 and 20, so the candidate is closer.
        double candidateDistance = Math.abs(shortestDegrees(preferredAngle, candidate));
        double bestDistance = Math.abs(shortestDegrees(preferredAngle, bestAngle));
        // Equal distances are broken in favour of the smaller absolute angle.
        return candidateDistance + SCORE_EPSILON < bestDistance
                || Math.abs(candidateDistance - bestDistance) <= SCORE_EPSILON
                && Math.abs(candidate) < Math.abs(bestAngle);
    }

    /**
     * The weighted squared difference between two wrenches; it is used against both the neutral
     * wrench and the preferred wrench.
     */
    public static double controlEffortScore(Wrench wrench, Wrench neutralWrench) {
        Vector3d force = new Vector3d(wrench.force()).sub(neutralWrench.force());
        Vector3d torque = new Vector3d(wrench.torque()).sub(neutralWrench.torque());
        return weightedError(force.x, force.y, force.z, torque.x, torque.y, torque.z);
    }

    private static double weightedError(double fx, double fy, double fz, double tx, double ty, double tz) {
        // Force components count once and torque components count 16 times.
        return fx * fx
                + fy * fy
                + fz * fz
                + TORQUE_ERROR_WEIGHT * (tx * tx + ty * ty + tz * tz);
    }

    private static double component(double[] values, int index) {
        // A null array, a missing index or a non-finite entry reads as zero, so an absent target
        // component asks for zero.
        return values != null && index < values.length && Double.isFinite(values[index]) ? values[index] : 0.0D;
    }

    /**
     * Wraps into (-180, 180], and non-finite input becomes 0. For example, 540 gives 180, -180
     * gives 180 and -190 gives 170.
     */
    public static double normalizeDegrees(double angleDeg) {
        if (!Double.isFinite(angleDeg)) {
            return 0.0D;
        }
        double wrapped = angleDeg % 360.0D;
        if (wrapped > 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped <= -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    private static double shortestDegrees(double fromDeg, double toDeg) {
        // The signed shortest turn from one angle to another, always in (-180, 180].
        return normalizeDegrees(toDeg - fromDeg);
    }

    private static double clamp(double value, double min, double max) {
        // If min exceeds max, min wins; Effector's constructor orders its limits, so this does not
        // happen for effector limits.
        return Math.max(min, Math.min(max, value));
    }
}
