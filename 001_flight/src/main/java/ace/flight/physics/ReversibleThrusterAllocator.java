/*
 * Allocates thrust across linked forward/reverse thruster pairs so each pair ends up firing on at
 * most one side. A first allocation with the full caps shows which side of each pair wants force.
 * Hysteresis thresholds, and optionally a remembered direction per pair, then decide which side to
 * allow. The caps of the disallowed sides are zeroed and the allocation is solved again. A final
 * mutual-exclusion pass zeroes any remaining overlap and recomputes the achieved force and torque.
 */
package ace.flight.physics;

import java.util.Collections;
import java.util.List;

/** Allocates thrust across forward/reverse thruster pairs so that only one side of each pair fires. */
public final class ReversibleThrusterAllocator {
    /**
     * Fraction of a pair's larger cap below which the dominant side counts as too weak to fire, so
     * both sides are shut off; with a cap of 100, any request under 4 is dropped.
     */
    private static final double NEUTRAL_FRACTION = 0.04;
    /**
     * Hysteresis threshold: once a pair has a remembered direction, flipping to the opposite side
     * needs the dominant magnitude to reach this fraction of the cap, otherwise both sides are
     * shut off for this solve.
     */
    private static final double SWITCH_FRACTION = 0.65;
    /**
     * Last granted direction per pair, indexed by linkedIndex: 1 forward, -1 reverse, 0 nothing
     * recorded; only read and written when the caller passes remembered = true.
     */
    private int[] rememberedDirections = new int[0];

    /**
     * Forgets every remembered pair direction, so no switch hysteresis applies until directions
     * are recorded again.
     */
    public void reset() {
        rememberedDirections = new int[0];
    }

    /**
     * Convenience overload using BALANCED priority, no aerodynamic samples and no wrench
     * correction.
     */
    public AllocationResult solve(
            double[][] momentArms,
            double[][] nozzleDirections,
            double[] maximumForces,
            double[] halfAngles,
            double[] targetForce,
            double[] targetTorque,
            double regularization,
            double sparsityPenalty,
            List<? extends Slot> activeSlots,
            boolean remembered,
            int rememberedCount
    ) {
        return solve(
                momentArms, nozzleDirections, maximumForces, halfAngles, targetForce, targetTorque,
                regularization, sparsityPenalty, activeSlots, remembered, rememberedCount,
                AllocationPriority.BALANCED, null
        );
    }

    /**
     * Convenience overload with no wrench correction.
     */
    public AllocationResult solve(
            double[][] momentArms,
            double[][] nozzleDirections,
            double[] maximumForces,
            double[] halfAngles,
            double[] targetForce,
            double[] targetTorque,
            double regularization,
            double sparsityPenalty,
            List<? extends Slot> activeSlots,
            boolean remembered,
            int rememberedCount,
            AllocationPriority priority,
            java.util.List<IntegratedSailAerodynamics.Sample> aerodynamicSamples
    ) {
        return solve(
                momentArms, nozzleDirections, maximumForces, halfAngles, targetForce, targetTorque,
                regularization, sparsityPenalty, activeSlots, remembered, rememberedCount, priority,
                aerodynamicSamples, null
        );
    }

    public AllocationResult solve(
            double[][] momentArms,
            double[][] nozzleDirections,
            double[] maximumForces,
            double[] halfAngles,
            double[] targetForce,
            double[] targetTorque,
            double regularization,
            double sparsityPenalty,
            List<? extends Slot> activeSlots,
            boolean remembered,
            int rememberedCount,
            AllocationPriority priority,
            java.util.List<IntegratedSailAerodynamics.Sample> aerodynamicSamples,
            TorquePriorityAllocation.WrenchCorrection wrenchCorrection
    ) {
        // First pass uses the full caps, so both sides of a pair may carry force; this result
        // decides which side each pair keeps.
        AllocationResult base = allocate(
                priority, aerodynamicSamples, wrenchCorrection, momentArms, nozzleDirections,
                maximumForces, halfAngles, targetForce, targetTorque, regularization, sparsityPenalty
        );
        // Resizing keeps existing entries and fills new slots with 0; shrinking drops directions
        // whose linkedIndex no longer fits.
        if (remembered) {
            ensureRememberedDirections(rememberedCount);
        }

        // Stays null when every pair is idle, so the first result is reused without a second
        // solve.
        double[] constrainedCaps = null;
        double[][] optimalForces = base.thrusterForces();
        // Positions in activeSlots are used directly as thruster indices into the force and cap
        // arrays, so the list must line up with them; each forward slot is paired with the first
        // reverse slot sharing its linkedIndex.
        for (int forwardIndex = 0; forwardIndex < activeSlots.size(); forwardIndex++) {
            Slot slot = activeSlots.get(forwardIndex);
            if (slot.reverse()) {
                continue;
            }
            int reverse = findSlot(activeSlots, slot.linkedIndex(), true);
            if (reverse < 0) {
                continue;
            }

            double forward = forceMagnitude(optimalForces, forwardIndex);
            double reverseAmount = forceMagnitude(optimalForces, reverse);
            // A pair idle on both sides leaves its caps untouched.
            if (forward <= 1.0e-6 && reverseAmount <= 1.0e-6) {
                continue;
            }

            // The larger of the two caps is the reference for both thresholds, so an asymmetric
            // pair is judged against its stronger side.
            double cap = Math.max(maximumForces[forwardIndex], maximumForces[reverse]);
            double dominant = Math.max(forward, reverseAmount);
            // Ties go to the forward side.
            int requestedDirection = forward >= reverseAmount ? 1 : -1;
            int allowedDirection = requestedDirection;
            // Without memory, or with a linkedIndex outside the remembered range,
            // previousDirection is 0 and switching has no hysteresis.
            int previousDirection = remembered && slot.linkedIndex() >= 0
                    && slot.linkedIndex() < rememberedDirections.length
                    ? rememberedDirections[slot.linkedIndex()]
                    : 0;
            // A pair with zero cap skips the thresholds and keeps the requested direction, without
            // touching memory. Example with cap 100 and remembered direction 1: reverse 50 is
            // below 65, so both sides are shut off and memory stays 1; reverse 70 passes, and
            // memory becomes -1.
            if (cap > 1.0e-9) {
                if (dominant < cap * NEUTRAL_FRACTION) {
                    allowedDirection = 0;
                } else if (previousDirection != 0
                        && requestedDirection != previousDirection
                        && dominant < cap * SWITCH_FRACTION) {
                    allowedDirection = 0;
                } else if (remembered && slot.linkedIndex() >= 0
                        && slot.linkedIndex() < rememberedDirections.length) {
                    // Memory is written only when the requested direction is granted; neutral and
                    // blocked outcomes keep the old value.
                    rememberedDirections[slot.linkedIndex()] = requestedDirection;
                }
            }

            // Cloned lazily so the caller's maximumForces array is never modified.
            if (constrainedCaps == null) {
                constrainedCaps = maximumForces.clone();
            }
            // Zeroing a side's cap makes the second solve route this pair's thrust through the
            // allowed side only, or through neither side when the direction is 0.
            if (allowedDirection > 0) {
                constrainedCaps[reverse] = 0.0;
            } else if (allowedDirection < 0) {
                constrainedCaps[forwardIndex] = 0.0;
            } else {
                constrainedCaps[forwardIndex] = 0.0;
                constrainedCaps[reverse] = 0.0;
            }
        }

        // The second solve can shift demand onto other thrusters to make up for sides that were
        // capped off.
        AllocationResult result = constrainedCaps == null
                ? base
                : allocate(
                        priority, aerodynamicSamples, wrenchCorrection, momentArms, nozzleDirections, constrainedCaps,
                        halfAngles, targetForce, targetTorque, regularization, sparsityPenalty
        );
        // Removes any overlap the second solve still leaves and recomputes the achieved wrench.
        return enforceMutualExclusion(result, activeSlots, momentArms);
    }

    /**
     * With a wrench correction, results are chained as seeds: a wrench-priority solve on targets
     * reduced by the correction's prediction, then a coupled solve on those reduced targets, then
     * a coupled solve on the full targets with the correction applied. regularization and
     * sparsityPenalty reach only the wrench-priority solves.
     */
    private static AllocationResult allocate(
            AllocationPriority priority,
            java.util.List<IntegratedSailAerodynamics.Sample> samples,
            TorquePriorityAllocation.WrenchCorrection wrenchCorrection,
            double[][] momentArms,
            double[][] nozzleDirections,
            double[] maximumForces,
            double[] halfAngles,
            double[] targetForce,
            double[] targetTorque,
            double regularization,
            double sparsityPenalty
    ) {
        if (wrenchCorrection != null) {
            // A null sample list becomes one null entry per thruster, so the coupled solver gets a
            // list matching momentArms.
            java.util.List<IntegratedSailAerodynamics.Sample> capturedSamples = samples == null
                    ? Collections.nCopies(momentArms.length, null)
                    : samples;
            // Predicts the correction's wrench with all thruster forces at zero; subtracting it
            // leaves what the thrusters themselves must supply.
            SymmetricSailFlapAllocation.Wrench restingWrench =
                    wrenchCorrection.predict(new double[momentArms.length][3]);
            double[] reducedForce = {
                    targetForce[0] - restingWrench.force().x,
                    targetForce[1] - restingWrench.force().y,
                    targetForce[2] - restingWrench.force().z
            };
            double[] reducedTorque = {
                    targetTorque[0] - restingWrench.torque().x,
                    targetTorque[1] - restingWrench.torque().y,
                    targetTorque[2] - restingWrench.torque().z
            };
            AllocationResult torqueSeed = ThrusterAllocation.solveWrenchPriority(
                    momentArms,
                    nozzleDirections,
                    maximumForces,
                    halfAngles,
                    reducedForce,
                    reducedTorque,
                    regularization,
                    sparsityPenalty
            );
            AllocationResult restingSeed = TorquePriorityAllocation.solveCoupled(
                    capturedSamples,
                    momentArms,
                    nozzleDirections,
                    maximumForces,
                    halfAngles,
                    reducedForce,
                    reducedTorque,
                    torqueSeed,
                    AllocationBudget.current(),
                    priority,
                    null
            );
            return TorquePriorityAllocation.solveCoupled(
                    capturedSamples,
                    momentArms,
                    nozzleDirections,
                    maximumForces,
                    halfAngles,
                    targetForce,
                    targetTorque,
                    restingSeed,
                    AllocationBudget.current(),
                    priority,
                    wrenchCorrection
            );
        }

        AllocationResult base = ThrusterAllocation.solveWrenchPriority(
                momentArms,
                nozzleDirections,
                maximumForces,
                halfAngles,
                targetForce,
                targetTorque,
                regularization,
                sparsityPenalty
        );
        // BALANCED returns the wrench-priority solution directly; other priorities use it as the
        // seed for a refinement.
        return priority == AllocationPriority.BALANCED
                ? base
                : TorquePriorityAllocation.solve(
                        samples == null ? Collections.nCopies(momentArms.length, null) : samples,
                        momentArms,
                        nozzleDirections,
                        maximumForces,
                        halfAngles,
                        targetForce,
                        targetTorque,
                        base,
                        AllocationBudget.current()
        );
    }

    /**
     * Works on a copy of each thruster's three force components, leaving the input result
     * unmodified. In each pair where both sides exceed 1e-6, only the larger side keeps its force,
     * and the forward side wins ties.
     */
    static AllocationResult enforceMutualExclusion(
            AllocationResult result,
            List<? extends Slot> activeSlots,
            double[][] momentArms
    ) {
        double[][] forces = result.thrusterForces();
        double[][] adjustedForces = new double[forces.length][3];
        for (int index = 0; index < forces.length; index++) {
            System.arraycopy(forces[index], 0, adjustedForces[index], 0, 3);
        }

        for (int forwardIndex = 0; forwardIndex < activeSlots.size(); forwardIndex++) {
            Slot slot = activeSlots.get(forwardIndex);
            if (slot.reverse()) {
                continue;
            }
            int reverse = findSlot(activeSlots, slot.linkedIndex(), true);
            if (reverse < 0) {
                continue;
            }
            double forward = forceMagnitude(adjustedForces, forwardIndex);
            double reverseAmount = forceMagnitude(adjustedForces, reverse);
            // Unlike the threshold pass, this skips a pair unless both sides carry force, because
            // only then is there overlap to remove.
            if (forward <= 1.0e-6 || reverseAmount <= 1.0e-6) {
                continue;
            }
            int loser = forward >= reverseAmount ? reverse : forwardIndex;
            adjustedForces[loser][0] = 0.0;
            adjustedForces[loser][1] = 0.0;
            adjustedForces[loser][2] = 0.0;
        }

        // Net force and torque are rebuilt from the adjusted forces, with torque as arm cross
        // force per thruster; for example, arm (1,0,0) with force (0,1,0) adds torque (0,0,1).
        double[] actualForce = new double[3];
        double[] actualTorque = new double[3];
        for (int thruster = 0; thruster < adjustedForces.length; thruster++) {
            double forceX = adjustedForces[thruster][0];
            double forceY = adjustedForces[thruster][1];
            double forceZ = adjustedForces[thruster][2];
            actualForce[0] += forceX;
            actualForce[1] += forceY;
            actualForce[2] += forceZ;

            double armX = momentArms[thruster][0];
            double armY = momentArms[thruster][1];
            double armZ = momentArms[thruster][2];
            actualTorque[0] += armY * forceZ - armZ * forceY;
            actualTorque[1] += armZ * forceX - armX * forceZ;
            actualTorque[2] += armX * forceY - armY * forceX;
        }

        // Targets are carried over unchanged so callers can compare them with the achieved wrench.
        return new AllocationResult(adjustedForces, actualForce, actualTorque, result.targetForce(), result.targetTorque());
    }

    private void ensureRememberedDirections(int count) {
        if (rememberedDirections.length == count) {
            return;
        }
        int[] resized = new int[count];
        System.arraycopy(
                rememberedDirections,
                0,
                resized,
                0,
                Math.min(rememberedDirections.length, resized.length)
        );
        rememberedDirections = resized;
    }

    /**
     * Linear scan returning the first slot with the given linkedIndex and direction, or -1 when
     * none matches.
     */
    private static int findSlot(List<? extends Slot> activeSlots, int linkedIndex, boolean reverse) {
        for (int index = 0; index < activeSlots.size(); index++) {
            Slot slot = activeSlots.get(index);
            if (slot.linkedIndex() == linkedIndex && slot.reverse() == reverse) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Out-of-range indices, including the -1 from findSlot, count as zero force.
     */
    private static double forceMagnitude(double[][] forces, int thruster) {
        if (thruster < 0 || thruster >= forces.length) {
            return 0.0;
        }
        double[] force = forces[thruster];
        return Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
    }

    /** Minimal view of a thruster slot used by the allocator. */
    public interface Slot {
        int linkedIndex();

        boolean reverse();
    }
}
