/*
 * Splits a requested force and torque among thrusters and sails by repeatedly linearizing the
 * resulting wrench and solving a bounded least-squares subproblem with ADMM, where each slot
 * becomes one or three bounded variables. solveCoupled first reduces the torque error, or the
 * combined force and torque error in balanced mode. Unless balanced, it then reduces the force
 * error while keeping the torque error within the first stage's result plus a tolerance. Each
 * outer step treats the ADMM answer as a direction and backtracks towards it, keeping only
 * projected points that lower the stage's error. The private Model holds the variable layout, slot
 * bounds, target wrench and, when a WrenchCorrection is given, a one-entry wrench cache shared by
 * every error evaluation.
 */
package ace.flight.physics;

import java.util.Arrays;
import java.util.List;

import org.joml.Vector3d;

/** Allocation that meets the torque target first and then the force target within the achieved torque error. */
public final class TorquePriorityAllocation {
    /**
     * Number of linearize-and-solve rounds in each stage; each round calls subproblem once and
     * then runs a halving line search.
     */
    private static final int OUTER_STEPS = 5;
    /**
     * ADMM penalty on the torque consensus copy in the second stage, also used as the weight of
     * the torque rows in that stage's local matrix, so torque rows weigh 16 times as much as force
     * rows there.
     */
    private static final double TORQUE_RHO = 16.0;

    private TorquePriorityAllocation() {
    }

    /**
     * Torque-first allocation with no wrench correction. A null seed starts every variable at zero
     * before projection. Budget is the ADMM iteration limit, clamped to 1..120 inside each
     * subproblem.
     */
    public static AllocationResult solve(List<IntegratedSailAerodynamics.Sample> samples,
                                         double[][] arms,
                                         double[][] directions,
                                         double[] capacities,
                                         double[] cones,
                                         double[] targetForce,
                                         double[] targetTorque,
                                         AllocationResult seed,
                                         int budget) {
        return solveCoupled(samples, arms, directions, capacities, cones, targetForce, targetTorque,
                seed, budget, AllocationPriority.TORQUE_PRIORITY, null);
    }

    /** Additional wrench as a function of the complete sail-force guess. */
    @FunctionalInterface
    public interface WrenchCorrection {
        /**
         * Receives the forces of every slot, one 3-vector per slot in arm order, and returns an
         * extra force and torque added to the summed wrench. It is called once per uncached wrench
         * evaluation and twice per variable when the Jacobian is built.
         */
        SymmetricSailFlapAllocation.Wrench predict(double[][] sailForces);

        /** Whether the correction is a function of the indexed sail. */
        default boolean dependsOnSlot(int index) {
            // Returning false for a slot lets the Jacobian skip that slot's two finite-difference
            // predict calls, treating the correction as constant in its variables.
            return true;
        }
    }

    /**
     * With a correction, both stages accept the first, largest step that improves the error
     * instead of scanning every step size, which limits the number of predict calls.
     */
    public static AllocationResult solveCoupled(List<IntegratedSailAerodynamics.Sample> samples,
                                                double[][] arms,
                                                double[][] directions,
                                                double[] capacities,
                                                double[] cones,
                                                double[] targetForce,
                                                double[] targetTorque,
                                                AllocationResult seed,
                                                int budget,
                                                AllocationPriority priority,
                                                WrenchCorrection correction) {
        Model model = new Model(samples, arms, directions, capacities, cones, targetForce, targetTorque,
                priority == AllocationPriority.BALANCED, correction);
        // Warm start mapped into variable space and clipped to bounds; with a null seed this is
        // the zero vector.
        double[] x = model.seed(seed);
        double bestPrimary = model.primaryError(x);
        for (int iteration = 0; iteration < OUTER_STEPS; iteration++) {
            // The candidate is the ADMM solution of the problem linearized at x; it already
            // satisfies slot bounds because subproblem returns the projected consensus iterate.
            double[] candidate = subproblem(model, x, false, 0.0, budget);
            double[] best = x;
            double bestError = bestPrimary;
            // Halving line search over 11 step sizes, from the full step down to 1/1024. Without a
            // correction every size is tried and the lowest error wins.
            for (double alpha = 1.0; alpha >= 1.0 / 1024.0; alpha *= 0.5) {
                double[] trial = mix(x, candidate, alpha);
                model.project(trial);
                double error = model.primaryError(trial);
                if (error < bestError) {
                    best = trial;
                    bestError = error;
                    if (model.correction != null) {
                        break;
                    }
                }
            }
            // If no step improved, best is still x and change is zero, so the stage stops.
            // bestPrimary is updated before that check, so the torque radius below uses the final
            // error.
            double change = distance(x, best);
            bestPrimary = bestError;
            if (change < 1.0e-9) {
                break;
            }
            x = best;
            // A first-stage error under 1e-7 counts as met and ends the stage early.
            if (bestPrimary < 1.0e-7) {
                break;
            }
        }
        // Balanced mode has already minimized force and torque together, so no second stage runs.
        if (model.balanced) {
            return model.result(x);
        }

        // The first stage's torque error, plus tolerance, bounds the torque in the second stage.
        double torqueRadius = bestPrimary + AllocationPriority.torqueTolerance(targetTorque);
        double[] secondX = x;
        double secondError = model.forceError(secondX);
        double[] warm = model.seed(seed);
        // The original warm start is used for stage two only if it already lies inside the torque
        // radius and has a lower force error than the first-stage result.
        if (model.torqueError(warm) <= torqueRadius && model.forceError(warm) < secondError) {
            secondX = warm;
            secondError = model.forceError(warm);
        }
        for (int iteration = 0; iteration < OUTER_STEPS; iteration++) {
            double[] candidate = subproblem(model, secondX, true, torqueRadius, budget);
            double[] best = secondX;
            double bestError = secondError;
            // Finer search than stage one, 13 step sizes down to 1/4096, because trials must also
            // stay inside the torque radius; the extra 1e-9 absorbs rounding in that check.
            for (double alpha = 1.0; alpha >= 1.0 / 4096.0; alpha *= 0.5) {
                double[] trial = mix(secondX, candidate, alpha);
                model.project(trial);
                double forceError = model.forceError(trial);
                double torqueError = model.torqueError(trial);
                if (torqueError <= torqueRadius + 1.0e-9 && forceError < bestError) {
                    best = trial;
                    bestError = forceError;
                    if (model.correction != null) {
                        break;
                    }
                }
            }
            double change = distance(secondX, best);
            secondError = bestError;
            if (change < 1.0e-9) {
                break;
            }
            secondX = best;
        }
        // Returns the best accepted point; if no step was ever accepted, this is the first-stage
        // result or the warm start chosen above.
        return model.result(secondX);
    }

    /** Solves one convex augmented-Lagrangian subproblem by consensus ADMM. */
    private static double[] subproblem(Model model,
                                       double[] start,
                                       boolean allocatedForce,
                                       double priorityBound,
                                       int requestedIterations) {
        int count = start.length;
        // An empty variable layout has nothing to solve.
        if (count == 0) {
            return start.clone();
        }
        // The wrench is linearized as w(x) ≈ w(start) + J(x - start), and moving the constant part
        // into the target gives terms of the form J x ≈ target. Example: a torque target of 10,
        // J·start of 4 and actual torque 5 give a shifted target of 9.
        double[][] jacobian = model.jacobian(start);
        double[] target = model.target.clone();
        double[] startingWrench = model.wrench(start);
        for (int axis = 0; axis < 6; axis++) {
            target[axis] += dot(jacobian[axis], start) - startingWrench[axis];
        }
        // local becomes I + Σ weight·JᵀJ over the active rows. The identity is the unit ADMM
        // penalty tying primal to consensus.
        double[][] local = new double[count][count];
        double[] rhs = new double[count];
        for (int row = 0; row < count; row++) {
            local[row][row] = 1.0;
            for (int column = 0; column < count; column++) {
                // Stage one in torque priority uses only torque rows 3..5, and balanced mode uses
                // all six. Stage two uses all six with torque rows weighted by TORQUE_RHO, since
                // their penalty comes from the torque consensus term.
                int firstAxis = allocatedForce || model.balanced ? 0 : 3;
                for (int axis = firstAxis; axis < 6; axis++) {
                    double weight = !allocatedForce || axis < 3 ? 1.0 : TORQUE_RHO;
                    local[row][column] += weight * jacobian[axis][row] * jacobian[axis][column];
                }
            }
            // In stage two only force rows feed the fixed right-hand side; the torque target
            // enters each iteration through torqueConsensus, which is held within priorityBound of
            // it.
            int firstGoalAxis = allocatedForce || model.balanced ? 0 : 3;
            int lastGoalAxis = allocatedForce ? 3 : 6;
            for (int axis = firstGoalAxis; axis < lastGoalAxis; axis++) {
                rhs[row] += jacobian[axis][row] * target[axis];
            }
        }
        // The matrix does not change across ADMM iterations, so it is factored once here and
        // reused by every luSolve.
        int[] pivots = ThrusterAllocation.luFactor(local);
        double[] consensus = start.clone();
        double[] scaledDual = new double[count];
        // torqueConsensus is a separate copy of the linearized torque that is kept inside the
        // allowed torque set; it starts at the torque of the start point.
        double[] torqueConsensus = new double[3];
        double[] torqueDual = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            torqueConsensus[axis] = dot(jacobian[axis + 3], consensus);
        }
        double primaryResidual = Double.POSITIVE_INFINITY;
        double dualResidual = Double.POSITIVE_INFINITY;
        int iteration = 0;
        // Requested iterations are clamped to 1..120, so a zero or negative budget still runs one
        // iteration.
        int iterations = Math.max(1, Math.min(requestedIterations, 120));
        for (; iteration < iterations; iteration++) {
            // x-update right-hand side: the fixed goal terms, plus the pull towards consensus
            // minus scaled dual, plus in stage two the pull towards torqueConsensus minus
            // torqueDual.
            double[] nextRhs = rhs.clone();
            for (int index = 0; index < count; index++) {
                nextRhs[index] += consensus[index] - scaledDual[index];
                if (allocatedForce) {
                    for (int axis = 0; axis < 3; axis++) {
                        nextRhs[index] += TORQUE_RHO
                                * jacobian[axis + 3][index]
                                * (torqueConsensus[axis] - torqueDual[axis]);
                    }
                }
            }
            double[] primal = ThrusterAllocation.luSolve(local, pivots, nextRhs);
            double[] previous = consensus.clone();
            for (int index = 0; index < count; index++) {
                // z-update: the shifted primal is projected onto each slot's bounds, so consensus
                // satisfies them after every iteration.
                consensus[index] = primal[index] + scaledDual[index];
            }
            model.project(consensus);
            primaryResidual = 0.0;
            dualResidual = 0.0;
            for (int index = 0; index < count; index++) {
                // Scaled dual ascent. primaryResidual accumulates the squared primal-consensus
                // gap, and dualResidual accumulates the squared change in consensus.
                scaledDual[index] += primal[index] - consensus[index];
                primaryResidual += square(primal[index] - consensus[index]);
                dualResidual += square(consensus[index] - previous[index]);
            }
            if (allocatedForce) {
                double residual = 0.0;
                double[] torque = new double[3];
                double[] previousTorque = torqueConsensus.clone();
                for (int axis = 0; axis < 3; axis++) {
                    torque[axis] = dot(jacobian[axis + 3], primal);
                    // Torque z-update: the shifted linearized torque, which is then moved into the
                    // allowed set around the torque target.
                    torqueConsensus[axis] = torque[axis] + torqueDual[axis];
                    residual += square(torqueConsensus[axis] - target[axis + 3]);
                }
                // When LaunchTorqueAllowance is active, its projection defines the allowed set
                // with radius priorityBound; otherwise the set is a Euclidean ball.
                if (LaunchTorqueAllowance.active()) {
                    LaunchTorqueAllowance.project(torqueConsensus, new double[] {
                            target[3], target[4], target[5] }, priorityBound);
                    for (int axis = 0; axis < 3; axis++) {
                        torqueDual[axis] += torque[axis] - torqueConsensus[axis];
                        primaryResidual += square(torque[axis] - torqueConsensus[axis]);
                        dualResidual += square(torqueConsensus[axis] - previousTorque[axis]);
                    }
                } else {
                    double norm = Math.sqrt(residual);
                    // Radial scaling onto the ball: a priorityBound of 2 and a deviation of norm 4
                    // give a scale of 0.5, halving each component's distance from the target.
                    // Deviations already inside are kept.
                    double scale = norm > priorityBound ? priorityBound / norm : 1.0;
                    for (int axis = 0; axis < 3; axis++) {
                        torqueConsensus[axis] = target[axis + 3]
                                + scale * (torqueConsensus[axis] - target[axis + 3]);
                        torqueDual[axis] += torque[axis] - torqueConsensus[axis];
                        primaryResidual += square(torque[axis] - torqueConsensus[axis]);
                        dualResidual += square(torqueConsensus[axis] - previousTorque[axis]);
                    }
                }
            }
            // Both residuals are squared sums, so this threshold means residual norms below 1e-6,
            // the tolerance reported to diagnostics.
            if (primaryResidual < 1.0e-12 && dualResidual < 1.0e-12) {
                // Counts the converged iteration, since the break skips the loop increment.
                iteration++;
                break;
            }
        }
        // Diagnostics are recorded on every subproblem call, including calls whose candidate the
        // line search later rejects.
        AdmmDiagnostics.record(new ThrusterAllocation.SolveResult(model.result(consensus),
                new ThrusterAllocation.Convergence(
                        iteration,
                        primaryResidual < 1.0e-12 && dualResidual < 1.0e-12,
                        Math.sqrt(primaryResidual),
                        Math.sqrt(dualResidual),
                        1.0e-6,
                        1.0e-6)));
        // Returns the projected consensus rather than the primal, so the candidate satisfies the
        // slot bounds.
        return consensus;
    }

    private static final class Model {
        final List<IntegratedSailAerodynamics.Sample> samples;
        final double[][] arms;
        final double[][] directions;
        final double[] capacities;
        final double[] cones;
        final double[] target;
        /**
         * starts and widths map each slot to its variables: slot i owns columns starts[i] through
         * starts[i]+widths[i]-1 of x.
         */
        final int[] starts;
        final int[] widths;
        /**
         * Total variable count, the sum of all widths.
         */
        final int variables;
        final boolean balanced;
        final WrenchCorrection correction;
        /**
         * One-entry wrench cache used only when a correction is present. cachedWrench is returned
         * as is, so callers must not modify it.
         */
        double[] cachedX;
        double[] cachedWrench;

        Model(List<IntegratedSailAerodynamics.Sample> samples,
              double[][] arms,
              double[][] directions,
              double[] capacities,
              double[] cones,
              double[] targetForce,
              double[] targetTorque,
              boolean balanced,
              WrenchCorrection correction) {
            this.balanced = balanced;
            this.correction = correction;
            this.samples = samples;
            this.arms = arms;
            // directions and the bound arrays are copied because sail slots overwrite their
            // entries below.
            this.directions = new double[arms.length][3];
            this.capacities = capacities.clone();
            this.cones = cones.clone();
            starts = new int[arms.length];
            widths = new int[arms.length];
            int offset = 0;
            for (int index = 0; index < arms.length; index++) {
                starts[index] = offset;
                // Thrusters with a cone of at least 1e-8 get three free force components; sails
                // and cone-free thrusters get one scalar. Widths are read from the caller's cones
                // before sail cones are zeroed.
                widths[index] = samples.get(index) == null && !(cones[index] < 1.0e-8) ? 3 : 1;
                offset += widths[index];
            }
            variables = offset;
            target = new double[] {
                    targetForce[0], targetForce[1], targetForce[2],
                    targetTorque[0], targetTorque[1], targetTorque[2] };
            for (int index = 0; index < arms.length; index++) {
                this.directions[index] = directions[index].clone();
                // For a sail, the variable is its control coefficient times the force magnitude at
                // full control, so it lies in [0, capacity] in force units. Its direction and cone
                // entries are not used to compute its force.
                if (samples.get(index) != null) {
                    this.directions[index] = new double[] { 1.0, 0.0, 0.0 };
                    this.capacities[index] = samples.get(index).controlForce().length();
                    this.cones[index] = 0.0;
                }
            }
        }

        /**
         * Maps a previous result's per-slot forces into variables; sail slots with near-zero
         * capacity stay at zero.
         */
        double[] seed(AllocationResult warmStart) {
            double[] x = new double[variables];
            if (warmStart != null) {
                for (int index = 0; index < arms.length; index++) {
                    IntegratedSailAerodynamics.Sample sample = samples.get(index);
                    if (sample == null && widths[index] == 3) {
                        System.arraycopy(warmStart.thrusterForces()[index], 0, x, starts[index], 3);
                    } else if (sample == null) {
                        // A scalar thruster keeps only the warm force's component along its
                        // direction.
                        x[starts[index]] = TorquePriorityAllocation.dot(warmStart.thrusterForces()[index],
                                directions[index]);
                    } else if (capacities[index] > 1.0e-12) {
                        // Example: a coefficient of 0.25 on a sail with capacity 20 gives a
                        // variable of 5.
                        x[starts[index]] = sample.coefficientForForce(
                                new Vector3d(warmStart.thrusterForces()[index])) * capacities[index];
                    }
                }
            }
            // Clips any warm value, such as a negative directional component, into bounds.
            project(x);
            return x;
        }

        /**
         * Projects in place slot by slot. Scalars are clamped to [0, capacity]; three-component
         * thrusters go through ThrusterAllocation's projection with their single direction,
         * capacity and cone.
         */
        void project(double[] x) {
            for (int index = 0; index < arms.length; index++) {
                if (widths[index] == 1) {
                    x[starts[index]] = Math.max(0.0, Math.min(capacities[index], x[starts[index]]));
                } else {
                    double[] force = { x[starts[index]], x[starts[index] + 1], x[starts[index] + 2] };
                    ThrusterAllocation.projectToFeasible(force, new double[][] { directions[index] },
                            new double[] { capacities[index] }, new double[] { cones[index] }, 1, 0.0);
                    System.arraycopy(force, 0, x, starts[index], 3);
                }
            }
        }

        /**
         * Inverse of seed: converts variables back to one force per slot. A sail variable is
         * divided by capacity, so capacity 20 and variable 5 evaluate the sample at 0.25.
         */
        double[][] forces(double[] x) {
            double[][] output = new double[arms.length][3];
            for (int index = 0; index < output.length; index++) {
                IntegratedSailAerodynamics.Sample sample = samples.get(index);
                if (sample == null && widths[index] == 3) {
                    System.arraycopy(x, starts[index], output[index], 0, 3);
                } else if (sample == null) {
                    for (int axis = 0; axis < 3; axis++) {
                        output[index][axis] = directions[index][axis] * x[starts[index]];
                    }
                } else {
                    Vector3d force = sample.force(capacities[index] > 1.0e-12
                            ? x[starts[index]] / capacities[index] : 0.0);
                    output[index][0] = force.x;
                    output[index][1] = force.y;
                    output[index][2] = force.z;
                }
            }
            return output;
        }

        double[] wrench(double[] x) {
            // A cache hit needs element-wise equality, so repeated error calls on the same trial,
            // as in the stage-two line search, predict the correction once.
            if (correction != null && Arrays.equals(x, cachedX)) {
                return cachedWrench;
            }
            double[][] forces = forces(x);
            double[] output = sum(forces);
            if (correction != null) {
                SymmetricSailFlapAllocation.Wrench residual = correction.predict(forces);
                output[0] += residual.force().x;
                output[1] += residual.force().y;
                output[2] += residual.force().z;
                output[3] += residual.torque().x;
                output[4] += residual.torque().y;
                output[5] += residual.torque().z;
            }
            if (correction != null) {
                // Keeps a copy so that later in-place changes to the caller's array cannot alter
                // the cache key.
                cachedX = x.clone();
                cachedWrench = output;
            }
            return output;
        }

        /**
         * Adds the forces and their moments arm × force, without any correction.
         */
        double[] sum(double[][] forces) {
            double[] output = new double[6];
            for (int index = 0; index < forces.length; index++) {
                double[] force = forces[index];
                double[] arm = arms[index];
                for (int axis = 0; axis < 3; axis++) {
                    output[axis] += force[axis];
                }
                output[3] += arm[1] * force[2] - arm[2] * force[1];
                output[4] += arm[2] * force[0] - arm[0] * force[2];
                output[5] += arm[0] * force[1] - arm[1] * force[0];
            }
            return output;
        }

        /**
         * Each column gets the force derivative of its variable and the torque row arm ×
         * derivative. Sail columns divide the sample derivative by capacity by the chain rule;
         * zero-capacity sails leave their column zero.
         */
        double[][] jacobian(double[] x) {
            double[][] output = new double[6][x.length];
            for (int index = 0; index < arms.length; index++) {
                for (int axis = 0; axis < widths[index]; axis++) {
                    double[] derivative = new double[3];
                    IntegratedSailAerodynamics.Sample sample = samples.get(index);
                    if (sample == null && widths[index] == 3) {
                        derivative[axis] = 1.0;
                    } else if (sample == null) {
                        derivative = directions[index].clone();
                    } else if (axis == 0 && capacities[index] > 1.0e-12) {
                        Vector3d sailDerivative = sample.forceDerivative(
                                x[starts[index]] / capacities[index]).div(capacities[index]);
                        derivative[0] = sailDerivative.x;
                        derivative[1] = sailDerivative.y;
                        derivative[2] = sailDerivative.z;
                    }
                    int column = starts[index] + axis;
                    for (int row = 0; row < 3; row++) {
                        output[row][column] = derivative[row];
                    }
                    double[] arm = arms[index];
                    output[3][column] = arm[1] * derivative[2] - arm[2] * derivative[1];
                    output[4][column] = arm[2] * derivative[0] - arm[0] * derivative[2];
                    output[5][column] = arm[0] * derivative[1] - arm[1] * derivative[0];
                }
            }
            // The correction has no analytic form, so its derivatives are added by central
            // differences, costing two predict calls per variable of each dependent slot.
            if (correction != null) {
                for (int sailIndex = 0; sailIndex < arms.length; sailIndex++) {
                    if (!correction.dependsOnSlot(sailIndex) || capacities[sailIndex] <= 0.0) {
                        continue;
                    }
                    for (int axis = 0; axis < widths[sailIndex]; axis++) {
                        int column = starts[sailIndex] + axis;
                        // Relative step: 1e-4 for variables up to magnitude 1, and for example
                        // 0.005 at a variable value of 50.
                        double step = 1.0e-4 * Math.max(1.0, Math.abs(x[column]));
                        double[] lower = x.clone();
                        double[] upper = x.clone();
                        lower[column] -= step;
                        upper[column] += step;
                        SymmetricSailFlapAllocation.Wrench low = correction.predict(forces(lower));
                        SymmetricSailFlapAllocation.Wrench high = correction.predict(forces(upper));
                        Vector3d forceDerivative = new Vector3d(high.force()).sub(low.force())
                                .div(2.0 * step);
                        Vector3d torqueDerivative = new Vector3d(high.torque()).sub(low.torque())
                                .div(2.0 * step);
                        output[0][column] += forceDerivative.x;
                        output[1][column] += forceDerivative.y;
                        output[2][column] += forceDerivative.z;
                        output[3][column] += torqueDerivative.x;
                        output[4][column] += torqueDerivative.y;
                        output[5][column] += torqueDerivative.z;
                    }
                }
            }
            return output;
        }

        /**
         * Stage-one objective: the combined force and raw torque norm when balanced, otherwise the
         * torque error as measured by LaunchTorqueAllowance.
         */
        double primaryError(double[] x) {
            return balanced
                    ? Math.hypot(forceError(x), rawTorqueError(x))
                    : torqueError(x);
        }

        /**
         * Plain Euclidean torque miss, used only in the balanced objective.
         */
        double rawTorqueError(double[] x) {
            double[] wrench = wrench(x);
            return Math.sqrt(square(wrench[3] - target[3])
                    + square(wrench[4] - target[4])
                    + square(wrench[5] - target[5]));
        }

        double torqueError(double[] x) {
            double[] wrench = wrench(x);
            return LaunchTorqueAllowance.error(
                    new double[] { wrench[3], wrench[4], wrench[5] },
                    new double[] { target[3], target[4], target[5] });
        }

        double forceError(double[] x) {
            double[] wrench = wrench(x);
            return Math.sqrt(square(wrench[0] - target[0])
                    + square(wrench[1] - target[1])
                    + square(wrench[2] - target[2]));
        }

        /**
         * Reports the forces, their uncorrected totals, and the targets reduced by the
         * correction's predicted wrench, which is what the slots themselves must produce.
         */
        AllocationResult result(double[] x) {
            double[][] forces = forces(x);
            double[] total = sum(forces);
            SymmetricSailFlapAllocation.Wrench residual = correction == null
                    ? SymmetricSailFlapAllocation.Wrench.zero()
                    : correction.predict(forces);
            return new AllocationResult(
                    forces,
                    new double[] { total[0], total[1], total[2] },
                    new double[] { total[3], total[4], total[5] },
                    new double[] {
                            target[0] - residual.force().x,
                            target[1] - residual.force().y,
                            target[2] - residual.force().z },
                    new double[] {
                            target[3] - residual.torque().x,
                            target[4] - residual.torque().y,
                            target[5] - residual.torque().z });
        }
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Iterates over the left array's length, so the right array must be at least as long.
     */
    private static double dot(double[] left, double[] right) {
        double output = 0.0;
        for (int index = 0; index < left.length; index++) {
            output += left[index] * right[index];
        }
        return output;
    }

    /**
     * Point at fraction alpha along the segment from origin to direction: alpha 1 gives direction,
     * and alpha 0.5 gives the midpoint.
     */
    private static double[] mix(double[] origin, double[] direction, double alpha) {
        double[] output = origin.clone();
        for (int index = 0; index < output.length; index++) {
            output[index] += alpha * (direction[index] - origin[index]);
        }
        return output;
    }

    /**
     * Euclidean distance, used as the stop test between outer steps.
     */
    private static double distance(double[] first, double[] second) {
        double sum = 0.0;
        for (int index = 0; index < first.length; index++) {
            sum += square(first[index] - second[index]);
        }
        return Math.sqrt(sum);
    }
}
