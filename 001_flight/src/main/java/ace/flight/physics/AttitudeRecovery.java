/*
 * Judges control allocations for a rigid body by turning torques into angular acceleration through
 * the inverse inertia matrix and comparing each allocation's actual output with its target. The
 * constructor copies inertia, angular velocity and mass once. active decides whether recovery
 * applies, and angularCost scores angular error. admissible accepts a candidate only when it is no
 * worse than a velocity-selected reference on support, force error, reverse thrust, predicted spin
 * and angular cost.
 */
package ace.flight.physics;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class AttitudeRecovery {
    public static final double VELOCITY_ERROR_ACCELERATION_ALLOWANCE = 4.0;
    public static final double REVERSE_ACCELERATION_ALLOWANCE = 1.0;

    private final Matrix3d inverseInertia;
    private final Vector3d omega;
    private final double mass;

    public AttitudeRecovery(Matrix3dc inertia, Vector3dc angularVelocity, double massKg) {
        // The determinant must be positive as well as above a tiny threshold, so that the
        // inversion below works on a well-conditioned matrix.
        if (inertia == null || !new Matrix3d(inertia).isFinite() || inertia.determinant() <= 1.0e-9
                || angularVelocity == null || !new Vector3d(angularVelocity).isFinite()
                || !Double.isFinite(massKg) || massKg <= 0.0) {
            throw new IllegalArgumentException("Invalid recovery body state");
        }
        this.inverseInertia = new Matrix3d(inertia).invert();
        this.omega = new Vector3d(angularVelocity);
        this.mass = massKg;
    }

    public Vector3d acceleration(double[] torque) {
        // Reads the first three array entries as x, y and z torque, then maps them to angular
        // acceleration.
        return inverseInertia.transform(new Vector3d(torque));
    }

    public boolean active(AllocationResult velocityGuarded) {
        Vector3d desired = acceleration(velocityGuarded.targetTorque());
        Vector3d actual = acceleration(velocityGuarded.actualTorque());
        double loss = actual.sub(desired).length();
        // Both acceleration vectors come from the same inverse inertia, so their difference is the
        // shortfall. Recovery needs a shortfall above 0.12 and either an existing spin above 0.1
        // or a requested acceleration above 0.25.
        return loss > 0.12 && (omega.length() > 0.1 || desired.length() > 0.25);
    }

    public double angularCost(AllocationResult allocation) {
        Vector3d desired = acceleration(allocation.targetTorque());
        Vector3d actual = acceleration(allocation.actualTorque());
        double dominantErrorCost = actual.distanceSquared(desired);

        double reverseCost = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            double velocity = omega.get(axis);
            double actualValue = actual.get(axis);
            double desiredValue = desired.get(axis);
            // The penalty applies only to axes spinning faster than 0.05 whose desired
            // acceleration opposes the spin. For example, with spin 1.0, desired -2 and actual
            // -1.5, the overshoot is 0.5 and adds 0.5. An actual value of -2.5 adds nothing.
            if (Math.abs(velocity) > 0.05 && velocity * desiredValue < 0.0) {
                double overspeedAcceleration = Math.max(0.0, Math.signum(velocity) * (actualValue - desiredValue));
                reverseCost += 2.0 * overspeedAcceleration * overspeedAcceleration;
            }
        }
        return dominantErrorCost + reverseCost;
    }

    public double cost(AllocationResult allocation) {
        return angularCost(allocation);
    }

    public boolean admissible(AllocationResult candidate, AllocationResult velocitySelected, FlapWrenchSafety.Limits limits) {
        Vector3d force = new Vector3d(candidate.actualForce());
        Vector3d safeForce = new Vector3d(velocitySelected.actualForce());
        Vector3d desiredForce = new Vector3d(velocitySelected.targetForce());
        if (!force.isFinite() || !new Vector3d(candidate.actualTorque()).isFinite()) return false;

        // The floor sits below the weaker of the reference and desired vertical force, by at least
        // 0.5 or a quarter of the weight. With a weight of 10, the candidate may fall 2.5 lower.
        double protectedSupport = Math.min(safeForce.dot(limits.up()), desiredForce.dot(limits.up()))
                - Math.max(0.5, limits.weight() * 0.25);
        if (force.dot(limits.up()) < protectedSupport - 1.0e-8) {
            return false;
        }

        // Mass times an acceleration allowance gives the extra force error tolerated beyond the
        // reference.
        double maximumVelocityDelta = mass * VELOCITY_ERROR_ACCELERATION_ALLOWANCE;
        if (force.distance(desiredForce) > safeForce.distance(desiredForce) + maximumVelocityDelta + 1.0e-8) {
            return false;
        }
        Vector3d deviation = new Vector3d(force).sub(desiredForce);
        Vector3d safeDeviation = new Vector3d(safeForce).sub(desiredForce);
        if (Math.abs(deviation.dot(limits.forward()))
                > Math.abs(safeDeviation.dot(limits.forward())) + maximumVelocityDelta + 1.0e-8) {
            return false;
        }

        double desiredForward = desiredForce.dot(limits.forward());
        // This check applies only when a clear reverse force is requested. Forward force may then
        // not exceed the larger of one unit of acceleration times mass and the reference's forward
        // force.
        if (desiredForward < -1.0) {
            double actualForward = force.dot(limits.forward());
            double safeForward = safeForce.dot(limits.forward());
            double reverseAllowance = Math.max(mass * REVERSE_ACCELERATION_ALLOWANCE, safeForward);
            if (actualForward > reverseAllowance + 1.0e-8) {
                return false;
            }
        }

        // Predicted angular velocity after a quarter-second of the allocated torque
        Vector3d next = acceleration(candidate.actualTorque()).mul(0.25).add(omega);
        Vector3d safeNext = acceleration(velocitySelected.actualTorque()).mul(0.25).add(omega);
        double angularVelocityMargin = 0.04;
        // The comparison uses squared magnitudes, so the 0.04 margin is in squared
        // angular-velocity units.
        if (next.lengthSquared() > safeNext.lengthSquared() + angularVelocityMargin) {
            return false;
        }
        return angularCost(candidate) <= angularCost(velocitySelected) + 1.0e-8;
    }
}
