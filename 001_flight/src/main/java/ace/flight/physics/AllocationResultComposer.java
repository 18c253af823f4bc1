package ace.flight.physics;

/** Folds fixed baseline thruster forces and extra wrench terms into an engine allocation. */
public final class AllocationResultComposer {
    private AllocationResultComposer() {
    }

    /**
     * Each thruster's force becomes its allocated force plus its baseline. The achieved force is
     * the sum of those forces scaled by fullMountArm, plus extraForce; the achieved torque is the
     * sum of arm × force, plus extraTorque. fullMountArm scales force only, as the actuator-to-net
     * factor of a damped body does; a non-finite value counts as 1. Targets are passed through.
     */
    public static AllocationResult withBaselines(AllocationResult engines,
                                                 double[][] baselines,
                                                 double[] extraForce,
                                                 double[] extraTorque,
                                                 double[][] arms,
                                                 double[] targetForce,
                                                 double[] targetTorque,
                                                 double fullMountArm) {
        double scale = Double.isFinite(fullMountArm) ? fullMountArm : 1.0;
        double[][] engineForces = engines.thrusterForces();
        double[][] forces = new double[engineForces.length][3];
        double[] force = new double[3];
        double[] torque = new double[3];
        for (int i = 0; i < forces.length; i++) {
            for (int axis = 0; axis < 3; axis++) {
                // With no baselines array, or one shorter than the engine list, the remaining
                // thrusters get no baseline.
                double baseline = baselines != null && i < baselines.length ? baselines[i][axis] : 0.0;
                forces[i][axis] = engineForces[i][axis] + baseline;
            }
            double[] f = forces[i];
            // arms needs an entry for every thruster slot.
            double[] arm = arms[i];
            force[0] += f[0];
            force[1] += f[1];
            force[2] += f[2];
            // Torque is arm × f, using the force with its baseline already added.
            torque[0] += arm[1] * f[2] - arm[2] * f[1];
            torque[1] += arm[2] * f[0] - arm[0] * f[2];
            torque[2] += arm[0] * f[1] - arm[1] * f[0];
        }
        for (int axis = 0; axis < 3; axis++) {
            // Only the thruster sum is scaled, not extraForce. For example, thrusters summing to
            // 10 with fullMountArm 0.5 and extraForce 2 give 7.
            force[axis] = force[axis] * scale + extraForce[axis];
            torque[axis] += extraTorque[axis];
        }
        // The targets are cloned, so the result shares no target arrays with the caller.
        return new AllocationResult(forces, force, torque, targetForce.clone(), targetTorque.clone());
    }
}
