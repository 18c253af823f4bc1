/*
 * Predicts the aerodynamic wrench of a set of flap effectors after per-slot thruster forces have
 * changed the body's linear and angular velocity over one step dt. The constructor checks and
 * copies the body state, inverts the inertia and caches a baseline wrench with every slot force at
 * zero; delta, correction and compose measure other force sets against that baseline. Inside
 * predict, immediate slots act first and the non-synaxis flaps are evaluated. The body is then
 * advanced by their wrench and by the before-synaxis slots, and only after that are the synaxis
 * flaps evaluated. Apart from the constructor, only updateInstantAngles replaces the baseline.
 */
package ace.flight.physics;

import java.util.List;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Predicts flap wrenches from the body velocity after thruster impulses.
 * Synaxis flaps are evaluated after the other flaps and the before-synaxis
 * slots have been applied.
 */
public final class PostEngineFlapModel {
    private final List<SymmetricSailFlapAllocation.Effector> models;
    private final Vector3d velocity;
    private final Vector3d omega;
    private final Vector3d rotationPoint;
    private final Vector3d solverCenter;
    private final Vector3d nativeCenter;
    private final Matrix3d inverseInertia;
    private final double dt;
    private final double mass;
    /**
     * Angles the flaps hold now, one per model; updateInstantAngles overwrites only the entries
     * for instant-response models.
     */
    private final double[] physicalAngles;
    private SymmetricSailFlapAllocation.Wrench preEngineWrench;
    /**
     * True for a model that has at least one surface with a non-null synaxis; such models are
     * evaluated in the second phase of predict.
     */
    private final boolean[] synaxis;
    /**
     * Per-slot lever arms measured from solverCenter; predict adds solverCenter and subtracts
     * nativeCenter to get the arm about nativeCenter.
     */
    private final double[][] arms;
    /**
     * Slot masks: immediate slots push before any flap is evaluated, and beforeSynaxis slots push
     * only between the two flap phases; the constructor forbids a slot in both.
     */
    private final boolean[] immediate;
    private final boolean[] beforeSynaxis;
    private final SymmetricSailFlapAllocation.PressureSampler environment;

    public PostEngineFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
                               Vector3d velocity,
                               Vector3d omega,
                               Vector3d rotationPoint,
                               Vector3d solverCenter,
                               Vector3d nativeCenter,
                               Matrix3d nativeInertia,
                               double mass,
                               double dt,
                               double[][] arms,
                               boolean[] immediate,
                               SymmetricSailFlapAllocation.PressureSampler environment) {
        // The new all-false mask means no slot acts between the two flap phases.
        this(models, velocity, omega, rotationPoint, solverCenter, nativeCenter, nativeInertia,
                mass, dt, arms, immediate, new boolean[immediate.length], environment);
    }

    public PostEngineFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
                               Vector3d velocity,
                               Vector3d omega,
                               Vector3d rotationPoint,
                               Vector3d solverCenter,
                               Vector3d nativeCenter,
                               Matrix3d nativeInertia,
                               double mass,
                               double dt,
                               double[][] arms,
                               boolean[] immediate,
                               boolean[] beforeSynaxis,
                               SymmetricSailFlapAllocation.PressureSampler environment) {
        if (arms.length != immediate.length || arms.length != beforeSynaxis.length) {
            throw new IllegalArgumentException("Mismatched airflow slot masks");
        }
        for (int i = 0; i < immediate.length; i++) {
            if (immediate[i] && beforeSynaxis[i]) {
                throw new IllegalArgumentException("An airflow slot cannot apply in both phases");
            }
        }
        // A positive determinant makes the inertia invertible for the angular updates; a dt of
        // zero is allowed and makes every slot impulse and flap velocity update zero.
        if (mass <= 0.0
                || !Double.isFinite(mass)
                || !nativeInertia.isFinite()
                || nativeInertia.determinant() <= 0.0
                || !Double.isFinite(dt)
                || dt < 0.0) {
            throw new IllegalArgumentException("Invalid native body state for flap airflow");
        }
        this.models = List.copyOf(models);
        this.velocity = new Vector3d(velocity);
        this.omega = new Vector3d(omega);
        this.rotationPoint = new Vector3d(rotationPoint);
        this.solverCenter = new Vector3d(solverCenter);
        this.nativeCenter = new Vector3d(nativeCenter);
        this.inverseInertia = new Matrix3d(nativeInertia).invert();
        this.mass = mass;
        this.dt = dt;
        this.arms = arms;
        this.immediate = immediate.clone();
        this.beforeSynaxis = beforeSynaxis.clone();
        this.environment = environment;
        // Read from the effectors once; later changes come only through updateInstantAngles.
        this.physicalAngles = models.stream()
                .mapToDouble(SymmetricSailFlapAllocation.Effector::currentAngleDeg)
                .toArray();
        synaxis = new boolean[models.size()];
        for (int i = 0; i < models.size(); i++) {
            synaxis[i] = models.get(i).surfaces().stream().anyMatch(surface -> surface.synaxis() != null);
        }
        // Baseline at the current angles with every slot force at zero, so delta of an all-zero
        // force table is exactly zero.
        preEngineWrench = predict(physicalAngles, new double[arms.length][3]);
    }

    public double[] currentAngles() {
        return physicalAngles.clone();
    }

    public boolean hasSynaxis() {
        for (boolean nativeFlap : synaxis) {
            if (nativeFlap) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the achieved angles for flaps with an instant angle response and
     * recomputes the baseline; other flaps keep their start angles.
     */
    public void updateInstantAngles(double[] achievedAngles) {
        // achievedAngles needs an entry for every model index; entries for models without an
        // instant response are ignored.
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).instantAngleResponse()) {
                physicalAngles[i] = achievedAngles[i];
            }
        }
        preEngineWrench = predict(physicalAngles, new double[arms.length][3]);
    }

    public SymmetricSailFlapAllocation.Wrench baseline() {
        return preEngineWrench;
    }

    public SymmetricSailFlapAllocation.Wrench predict(double[] angles, double[][] totalForces) {
        Vector3d deferred = new Vector3d();
        Vector3d deferredTorque = new Vector3d();
        for (int i = 0; i < immediate.length; i++) {
            if (immediate[i]) {
                // The impulse is force times dt, and its torque uses the arm about nativeCenter.
                // Example: mass 2, dt 0.05 and a slot force of (10,0,0) give an impulse of
                // (0.5,0,0) and a linear velocity change of (0.25,0,0).
                Vector3d impulse = new Vector3d(totalForces[i]).mul(dt);
                deferred.add(impulse);
                deferredTorque.add(new Vector3d(arms[i]).add(solverCenter).sub(nativeCenter).cross(impulse));
            }
        }
        Vector3d linear = new Vector3d(velocity).fma(1.0 / mass, deferred);
        Vector3d angular = new Vector3d(omega).add(inverseInertia.transform(deferredTorque));

        SymmetricSailFlapAllocation.Wrench total = SymmetricSailFlapAllocation.Wrench.zero();
        for (int i = 0; i < models.size(); i++) {
            // First phase: non-synaxis flaps see only the immediate impulses.
            if (!synaxis[i]) {
                total = total.add(SymmetricSailFlapAllocation.predict(
                        models.get(i), angles[i], linear, angular, rotationPoint, solverCenter, environment));
            }
        }
        // Without synaxis flaps the before-synaxis slots have no effect, and dependsOnSlot relies
        // on this.
        if (!hasSynaxis()) {
            return total;
        }

        // The flap torque is moved from solverCenter to nativeCenter by adding the lever-arm cross
        // product of the force before it turns the body.
        Vector3d nativeTorque = new Vector3d(solverCenter)
                .sub(nativeCenter)
                .cross(total.force())
                .add(total.torque());
        // Second phase: velocity and spin advance by the first-phase flap wrench over dt, then the
        // before-synaxis impulses are added, so synaxis flaps see the flow after both.
        Vector3d afterDeferredVelocity = new Vector3d(linear).fma(dt / mass, total.force());
        Vector3d afterDeferredOmega = new Vector3d(angular)
                .add(inverseInertia.transform(nativeTorque.mul(dt)));
        Vector3d afterDeferred = new Vector3d();
        Vector3d afterDeferredTorque = new Vector3d();
        for (int i = 0; i < beforeSynaxis.length; i++) {
            if (beforeSynaxis[i]) {
                Vector3d impulse = new Vector3d(totalForces[i]).mul(dt);
                afterDeferred.add(impulse);
                afterDeferredTorque.add(new Vector3d(arms[i])
                        .add(solverCenter)
                        .sub(nativeCenter)
                        .cross(impulse));
            }
        }
        afterDeferredVelocity.fma(1.0 / mass, afterDeferred);
        afterDeferredOmega.add(inverseInertia.transform(afterDeferredTorque));
        for (int i = 0; i < models.size(); i++) {
            if (synaxis[i]) {
                total = total.add(SymmetricSailFlapAllocation.predict(
                        models.get(i), angles[i], afterDeferredVelocity, afterDeferredOmega,
                        rotationPoint, solverCenter, environment));
            }
        }
        return total;
    }

    public SymmetricSailFlapAllocation.Wrench delta(double[][] totalForces) {
        // Change in wrench caused by the given slot forces at the current physical angles,
        // relative to the zero-force baseline.
        return subtract(predict(physicalAngles, totalForces), preEngineWrench);
    }

    public TorquePriorityAllocation.WrenchCorrection correction(
            double[] angles, double[][] baselines, boolean linearized) {
        // The angles are copied so later writes to the caller's array do not alter the correction.
        double[] frozenAngles = angles.clone();
        return new TorquePriorityAllocation.WrenchCorrection() {
            @Override
            public SymmetricSailFlapAllocation.Wrench predict(double[][] variable) {
                // Each call adds the variable slot forces to the fixed baselines. When linearized,
                // it returns the change from the zero-force baseline at the physical angles, which
                // also contains any difference between the frozen and physical angles.
                SymmetricSailFlapAllocation.Wrench exact = PostEngineFlapModel
                        .this.predict(frozenAngles, PostEngineFlapModel.add(variable, baselines));
                return linearized ? PostEngineFlapModel.subtract(exact, preEngineWrench) : exact;
            }

            @Override
            public boolean dependsOnSlot(int slot) {
                // A slot can change the prediction only if it acts in the first phase, or acts
                // before the synaxis phase while synaxis flaps exist.
                return immediate[slot]
                        || (PostEngineFlapModel.this.hasSynaxis() && beforeSynaxis[slot]);
            }
        };
    }

    public AllocationResult compose(AllocationResult engines,
                                    double[][] baselines,
                                    double[] residualForce,
                                    double[] residualTorque,
                                    double[][] arms,
                                    double[] targetForce,
                                    double[] targetTorque,
                                    double fullMountArm) {
        // Flap response to engine forces plus baselines, measured against the zero-force baseline.
        SymmetricSailFlapAllocation.Wrench wrench =
                delta(add(engines.thrusterForces(), baselines));
        // Residuals are cloned so the caller's arrays stay unchanged; the flap force is scaled by
        // fullMountArm while the flap torque is added as it is.
        double[] force = residualForce.clone();
        double[] torque = residualTorque.clone();
        force[0] += fullMountArm * wrench.force().x;
        force[1] += fullMountArm * wrench.force().y;
        force[2] += fullMountArm * wrench.force().z;
        torque[0] += wrench.torque().x;
        torque[1] += wrench.torque().y;
        torque[2] += wrench.torque().z;
        return AllocationResultComposer.withBaselines(engines, baselines, force,
                torque, arms, targetForce, targetTorque, fullMountArm);
    }

    public static double[][] add(double[][] first, double[][] second) {
        // Row-wise sum of two slot force tables; the row count comes from first, so second needs
        // at least as many rows, each with three components.
        double[][] out = new double[first.length][3];
        for (int i = 0; i < out.length; i++) {
            for (int c = 0; c < 3; c++) {
                out[i][c] = first[i][c] + second[i][c];
            }
        }
        return out;
    }

    public static SymmetricSailFlapAllocation.Wrench subtract(SymmetricSailFlapAllocation.Wrench a,
                                                              SymmetricSailFlapAllocation.Wrench b) {
        // Returns fresh vectors, so neither input wrench is modified.
        return new SymmetricSailFlapAllocation.Wrench(
                new Vector3d(a.force()).sub(b.force()),
                new Vector3d(a.torque()).sub(b.torque()));
    }

    /** Stores the wind tunnel settings and air samples in the active joint-solve snapshot. */
    public void recordEnvironment() {
        // Nothing is recorded unless a snapshot is active and the sampler is a
        // SailAerodynamicEnvironment.
        if (JointSolveSnapshot.active()
                && environment instanceof SailAerodynamicEnvironment wind) {
            JointSolveSnapshot.put("windTunnelSettings", wind.settings());
            JointSolveSnapshot.put("windTunnelAirSamples", wind.samples());
        }
    }
}
