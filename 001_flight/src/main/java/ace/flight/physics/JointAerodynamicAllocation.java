package ace.flight.physics;

import java.util.function.Function;

import org.joml.Vector3d;

/**
 * Joint evaluation of flap angles and actuator forces: the flaps' wrench at some angles is taken
 * first, and the actuators are solved for what is left of the target.
 */
public final class JointAerodynamicAllocation {
    private JointAerodynamicAllocation() {
    }

    /**
     * Solves the actuators (thrusters and sails) for the wrench left after the flaps. The angles are
     * those the flaps were evaluated at, for solvers whose model depends on them.
     */
    @FunctionalInterface
    public interface ActuatorSolver {
        AllocationResult solve(double[] residualForce, double[] residualTorque, double[] angles);
    }

    /**
     * One evaluated candidate. error is the weighted wrench error of flaps and actuators together
     * (SymmetricSailFlapAllocation.errorScore, torque weighted 16 times force); engineEffort the
     * summed force magnitude of the slots marked as engines.
     */
    public record Evaluation(SymmetricSailFlapAllocation.Result flaps, AllocationResult actuators, double error,
                             double engineEffort) {
    }

    public record Result(SymmetricSailFlapAllocation.Result flaps, AllocationResult actuators,
                         double initialError, double finalError, int iterations, int evaluations,
                         double initialEngineEffort, double finalEngineEffort) {
    }

    public static Evaluation evaluate(double[] targetForce, double[] targetTorque, double[] angles,
                                      boolean[] engineMask,
                                      Function<double[], SymmetricSailFlapAllocation.Wrench> baseline,
                                      ActuatorSolver actuatorSolver) {
        // Each callee gets its own copy, so a baseline or solver that writes into its array cannot
        // alter the caller's angles or those stored in the result.
        double[] frozen = angles.clone();
        SymmetricSailFlapAllocation.Wrench flapWrench = baseline.apply(frozen.clone());
        // The actuators are asked only for what the flaps leave. For example, a target force y of
        // 10 with flaps giving 4 leaves 6.
        double[] residualForce = {
                targetForce[0] - flapWrench.force().x,
                targetForce[1] - flapWrench.force().y,
                targetForce[2] - flapWrench.force().z };
        double[] residualTorque = {
                targetTorque[0] - flapWrench.torque().x,
                targetTorque[1] - flapWrench.torque().y,
                targetTorque[2] - flapWrench.torque().z };
        AllocationResult actuators = actuatorSolver.solve(residualForce, residualTorque, frozen.clone());
        // The total uses the force the actuators actually reached, not the residual they were
        // asked for, so an unreachable residual shows up in the error.
        SymmetricSailFlapAllocation.Wrench total = new SymmetricSailFlapAllocation.Wrench(
                new Vector3d(actuators.actualForce()).add(flapWrench.force()),
                new Vector3d(actuators.actualTorque()).add(flapWrench.torque()));
        double error = SymmetricSailFlapAllocation.errorScore(total, targetForce, targetTorque);
        double effort = 0.0;
        double[][] forces = actuators.thrusterForces();
        for (int i = 0; i < forces.length; i++) {
            // A null or shorter mask counts the slots it does not cover as non-engines.
            if (engineMask != null && i < engineMask.length && engineMask[i]) {
                double[] f = forces[i];
                effort += Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]);
            }
        }
        // A NaN error would compare as neither better nor worse, so it is replaced by infinity,
        // which ranks last.
        return new Evaluation(new SymmetricSailFlapAllocation.Result(frozen, flapWrench), actuators,
                Double.isFinite(error) ? error : Double.POSITIVE_INFINITY, effort);
    }
}
