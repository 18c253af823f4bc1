package ace.flight.physics;

import org.joml.Vector3d;

/**
 * Lift and drag of one integrated sail panel (one block face, taken as one square metre).
 * Dynamic pressure is q = ½ρv² times the tier multiplier. A control coefficient c in [0, 1]
 * scales the controllable part of the force: lift and its induced drag. All vectors are in the
 * frame of the velocity handed to sample, normally the body frame.
 *
 * <p>SAIL is a one-sided wing: lift points to the up side, perpendicular to the motion, and exists
 * only while the panel moves front edge first (it fades with the square of the cosine between the
 * motion and the chord). Its induced drag follows 0.08·L²/(q + L) and grows with c².
 *
 * <p>SYMMETRIC is a flat plate with no front: the air pushes along the normal with a coefficient
 * that is 2·sin α for small angles of attack and 1.2 broadside; the part of that push across the
 * motion is lift and the part along it is drag, so both scale linearly with c.
 */
public final class IntegratedSailAerodynamics {
    /** Air density at and below sea level, kg/m³. */
    public static final double SEA_LEVEL_DENSITY = 1.225;
    /** Height above sea level over which density falls by a factor e. */
    public static final double SCALE_HEIGHT = 256.0;
    /** Maximum lift coefficient of a SAIL panel at c = 1. */
    public static final double SAIL_LIFT_COEFFICIENT = 1.0;
    /** Skin-friction drag coefficient, present whatever c is. */
    public static final double PARASITE_DRAG_COEFFICIENT = 0.02;
    /** Drag coefficient of a SAIL panel moving broadside, scaled by the squared normal component. */
    public static final double NORMAL_DRAG_COEFFICIENT = 1.2;
    /** Induced-drag factor of the SAIL curve 0.08·L²/(q + L). */
    public static final double INDUCED_DRAG_FACTOR = 0.08;

    private static final double EPSILON = 1.0e-9;

    private IntegratedSailAerodynamics() {
    }

    /**
     * Force multiplier of a sail tier: 1 for tier 1, 1.5 for tier 2 and 2 for tier 3. Any other
     * tier is rejected, which is how sail blocks and flap models validate their tier.
     */
    public static double multiplier(int tier) {
        // This switch is the single tier check, so an invalid tier throws wherever a multiplier is
        // needed.
        return switch (tier) {
            case 1 -> 1.0;
            case 2 -> 1.5;
            case 3 -> 2.0;
            default -> throw new IllegalArgumentException("Integrated sail tier must be 1 to 3: " + tier);
        };
    }

    /**
     * Sea-level density at and below sea level, falling exponentially with the height above it;
     * 256 blocks up it is about 0.45. A non-finite height gives zero density.
     */
    public static double density(double worldY, double seaLevel) {
        if (!Double.isFinite(worldY) || !Double.isFinite(seaLevel)) {
            return 0.0;
        }
        // Heights below sea level clamp to zero, so density never exceeds 1.225.
        return SEA_LEVEL_DENSITY * Math.exp(-Math.max(0.0, worldY - seaLevel) / SCALE_HEIGHT);
    }

    /** Clamps a control coefficient to [0, 1]; NaN becomes 0. */
    public static double coefficient(double value) {
        // NaN must be handled first, because Math.max and Math.min would pass it through.
        if (Double.isNaN(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Samples the panel. velocityBody is the panel's velocity through still air, front its chord
     * direction (ignored in SYMMETRIC mode, and may be zero there), normal its up face. Invalid
     * input, zero speed or zero density give a sample with no force.
     */
    public static Sample sample(Vector3d velocityBody, Vector3d front, Vector3d normal, double density,
                                int tier, IntegratedSailMode mode) {
        // The multiplier is read before the input checks, so an invalid tier throws even when the
        // sample would be zero.
        double gain = multiplier(tier);
        IntegratedSailMode sampledMode = mode == null ? IntegratedSailMode.SAIL : mode;
        if (velocityBody == null || normal == null || !velocityBody.isFinite() || !normal.isFinite()
                || normal.lengthSquared() < EPSILON || !Double.isFinite(density) || density <= 0.0) {
            return Sample.zero(sampledMode);
        }
        double speed = velocityBody.length();
        // Below this speed the motion has no usable direction.
        if (speed < EPSILON) {
            return Sample.zero(sampledMode);
        }
        Vector3d motion = new Vector3d(velocityBody).div(speed);
        Vector3d up = new Vector3d(normal).normalize();
        Vector3d dragDirection = new Vector3d(motion).negate();
        // For example, density 1.225, speed 10 and tier 2 give q = 0.5·1.225·100·1.5 = 91.875.
        double q = 0.5 * density * speed * speed * gain;
        Vector3d baseDrag = new Vector3d(dragDirection).mul(q * PARASITE_DRAG_COEFFICIENT);
        // This is the cosine between the motion and the up face, which is the sine of the angle of
        // attack.
        double normalComponent = motion.dot(up);
        if (sampledMode == IntegratedSailMode.SYMMETRIC) {
            // The plate pushes back along its normal, against the normal part of the motion.
            double magnitude = Math.abs(normalComponent);
            // When n = 1 (broadside) the coefficient is 1.2; when n is small it is about 2n. Its
            // sign follows n, so the push always opposes the normal motion.
            double coefficient = normalComponent * (2.0 - 0.8 * magnitude);
            Vector3d plate = new Vector3d(up).mul(-q * coefficient);
            // The plate force splits into a part along the motion (drag) and the remainder across
            // it (lift).
            double along = plate.dot(motion);
            Vector3d controlDrag = new Vector3d(motion).mul(along);
            Vector3d lift = new Vector3d(plate).sub(controlDrag);
            // Here controlDrag is the plate's along-motion part, so inducedDrag scales it linearly
            // with c.
            return new Sample(lift, baseDrag, dragDirection, q, sampledMode, controlDrag);
        }
        // SAIL: plate drag from the normal part of the motion stays whatever the coefficient.
        baseDrag.fma(q * NORMAL_DRAG_COEFFICIENT * normalComponent * normalComponent, dragDirection);
        // front is projected into the panel's plane. A missing or non-finite front gives a zero
        // chord, and so no lift.
        Vector3d chord = front == null || !front.isFinite() ? new Vector3d()
                : new Vector3d(front).fma(-front.dot(up), up);
        // This is up with its motion part removed, perpendicular to the motion. It vanishes when
        // the motion is broadside.
        Vector3d liftDirection = new Vector3d(up).fma(-normalComponent, motion);
        Vector3d maxLift = new Vector3d();
        if (chord.lengthSquared() > EPSILON && liftDirection.lengthSquared() > EPSILON) {
            double alignment = motion.dot(chord.normalize());
            // Only motion with the front edge leading gives lift; moving backwards gives none.
            if (alignment > 0.0) {
                // For example, an alignment of 0.5 gives 0.25q of lift.
                maxLift.set(liftDirection.normalize()).mul(q * SAIL_LIFT_COEFFICIENT * alignment * alignment);
            }
        }
        double lift = maxLift.length();
        Vector3d controlDrag = new Vector3d(dragDirection)
                .mul(INDUCED_DRAG_FACTOR * lift * lift / Math.max(EPSILON, q + lift));
        return new Sample(maxLift, baseDrag, dragDirection, q, sampledMode, controlDrag);
    }

    /**
     * One sampled panel. maxLift is the lift at c = 1, baseDrag the drag at c = 0, controlDrag the
     * drag added at c = 1, dragDirection the unit vector against the motion and q the dynamic
     * pressure. Vectors are copied in and out, so callers may change what they get.
     */
    public record Sample(Vector3d maxLift, Vector3d baseDrag, Vector3d dragDirection, double q,
                         IntegratedSailMode mode, Vector3d controlDrag) {
        public Sample {
            maxLift = copy(maxLift);
            baseDrag = copy(baseDrag);
            dragDirection = copy(dragDirection);
            controlDrag = copy(controlDrag);
            mode = mode == null ? IntegratedSailMode.SAIL : mode;
        }

        public static Sample zero() {
            return zero(IntegratedSailMode.SAIL);
        }

        private static Sample zero(IntegratedSailMode mode) {
            return new Sample(new Vector3d(), new Vector3d(), new Vector3d(), 0.0, mode, new Vector3d());
        }

        @Override
        public Vector3d maxLift() {
            return new Vector3d(maxLift);
        }

        @Override
        public Vector3d baseDrag() {
            return new Vector3d(baseDrag);
        }

        @Override
        public Vector3d dragDirection() {
            return new Vector3d(dragDirection);
        }

        @Override
        public Vector3d controlDrag() {
            return new Vector3d(controlDrag);
        }

        /** Lift at coefficient c (clamped to [0, 1]). */
        public Vector3d lift(double c) {
            return new Vector3d(maxLift).mul(coefficient(c));
        }

        /** Drag added by control at coefficient c: c² of controlDrag for SAIL, c for SYMMETRIC. */
        public Vector3d inducedDrag(double c) {
            double value = coefficient(c);
            return new Vector3d(controlDrag).mul(mode == IntegratedSailMode.SYMMETRIC ? value : value * value);
        }

        /** Total force at coefficient c: lift + base drag + induced drag. */
        public Vector3d force(double c) {
            return lift(c).add(baseDrag).add(inducedDrag(c));
        }

        /** Force span from c = 0 to c = 1, the capacity the flight computer can allocate. */
        public Vector3d controlForce() {
            return new Vector3d(maxLift).add(controlDrag);
        }

        /** d force / d c at c (clamped to [0, 1]). */
        public Vector3d forceDerivative(double c) {
            double value = coefficient(c);
            // SAIL drag is c²·controlDrag, so its slope is 2c·controlDrag. SYMMETRIC drag is
            // linear in c, so its slope is the constant controlDrag.
            return new Vector3d(maxLift).fma(mode == IntegratedSailMode.SYMMETRIC ? 1.0 : 2.0 * value, controlDrag);
        }

        /**
         * The coefficient whose force lies closest to the requested force, clamped to [0, 1]. A
         * sail with no control span, or a non-finite request, gives 0.
         */
        public double coefficientForForce(Vector3d requested) {
            Vector3d span = controlForce();
            double spanSquared = span.lengthSquared();
            if (requested == null || !requested.isFinite() || spanSquared < 1.0e-24) {
                return 0.0;
            }
            Vector3d offset = new Vector3d(requested).sub(baseDrag);
            // The first guess projects onto the straight line from baseDrag to baseDrag + span.
            // This is exact for SYMMETRIC, whose force is linear in c.
            double c = coefficient(offset.dot(span) / spanSquared);
            if (mode == IntegratedSailMode.SYMMETRIC) {
                return c;
            }
            // The SAIL curve bends with c², so a few Newton steps on the distance refine the chord
            // projection; every step is clamped back into range.
            for (int i = 0; i < 4; i++) {
                Vector3d residual = force(c).sub(requested);
                Vector3d slope = forceDerivative(c);
                double gradient = residual.dot(slope);
                // This is the second derivative of ½|residual|²: |slope|² plus
                // residual·(2·controlDrag) from the c² term.
                double curvature = slope.lengthSquared() + residual.dot(controlDrag) * 2.0;
                // A flat or concave distance gives no Newton step, so the current c is kept.
                if (curvature <= 1.0e-24) {
                    break;
                }
                // The step is clamped back into [0, 1], so c stays in range.
                double next = coefficient(c - gradient / curvature);
                if (Math.abs(next - c) < 1.0e-12) {
                    c = next;
                    break;
                }
                c = next;
            }
            return c;
        }

        private static Vector3d copy(Vector3d value) {
            return value == null ? new Vector3d() : new Vector3d(value);
        }
    }
}
