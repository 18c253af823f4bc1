package ace.flight.physics;

/**
 * Outcome of one actuator allocation: a force vector per thruster slot, the force and torque they
 * achieve together, and the targets they were solved for. All vectors are body-frame [x, y, z].
 */
public record AllocationResult(
        double[][] thrusterForces,
        double[] actualForce,
        double[] actualTorque,
        double[] targetForce,
        double[] targetTorque
) {
}
