/*
 * Searches a small neighborhood of flap angle sets for one that lowers the allocation cost,
 * clipping each candidate to what the flaps can reach and to their bounds. solve evaluates
 * candidates through a memo keyed by the angle array and capped at MAX_EVALUATIONS. It tries the
 * requested angle target, single-axis probes, their combination and paired-axis probes, and keeps
 * the best candidate that stays admissible against the initial allocation. Each candidate is
 * scored both at its one-step angles and at what it could reach within HORIZON_SECONDS. prefer
 * offers the same error-plus-opposition comparison for a single pair of evaluations.
 */
package ace.flight.physics;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

/** Bounded local planning over rate- and limit-clipped flap targets. */
public final class ReachableFlapPlanning {
    public static final double HORIZON_SECONDS = 0.5;
    public static final int MAX_EVALUATIONS = 64;

    private ReachableFlapPlanning() {
    }

    /** Returns the same nonnegative finite reachable-step magnitude used by the planner. */
    public static double step(double nativeRate, double duration) {
        // An invalid rate or a non-positive duration gives no movement. The rate is capped at 24
        // and the duration at HORIZON_SECONDS: rate 30 over 0.02 gives 0.48, and rate 10 over 2
        // gives 5.
        if (!Double.isFinite(nativeRate) || nativeRate < 0.0
                || !Double.isFinite(duration) || duration <= 0.0) {
            return 0.0;
        }
        return Math.min(24.0, nativeRate) * Math.min(duration, HORIZON_SECONDS);
    }

    public static double[] reachable(double[] target, double[] current, double[] nativeRates,
                                     double duration, double[] min, double[] max) {
        double[] result = target.clone();
        for (int i = 0; i < result.length; i++) {
            double limit = step(nativeRates[i], duration);
            // The target is clamped to within limit of current, then to the bounds, so the bounds
            // win even when current lies outside them. Example: current 10, target 30, limit 5 and
            // max 12 give 15, then 12.
            result[i] = Math.max(min[i], Math.min(max[i],
                    Math.max(current[i] - limit, Math.min(current[i] + limit, result[i]))));
        }
        return result;
    }

    public static boolean prefer(JointAerodynamicAllocation.Evaluation trial,
                                 JointAerodynamicAllocation.Evaluation previous,
                                 JointAerodynamicAllocation.Evaluation conservative,
                                 double[] residualForce, double[] residualTorque,
                                 FlapWrenchSafety.Limits limits) {
        AllocationResult result = FlapWrenchSafety.composed(trial, residualForce, residualTorque);
        FlapWrenchSafety.composed(previous, residualForce, residualTorque);
        AllocationResult conservativeResult =
                FlapWrenchSafety.composed(conservative, residualForce, residualTorque);
        // The trial must first pass the admissibility check against the conservative allocation;
        // its score must then be lower by more than 1.0e-8, so a tie keeps the previous
        // evaluation.
        if (!FlapWrenchSafety.admissible(result, conservativeResult, limits)) {
            return false;
        }
        return score(trial, residualForce, residualTorque)
                < score(previous, residualForce, residualTorque) - 1.0e-8;
    }

    private static double score(JointAerodynamicAllocation.Evaluation evaluation,
                                double[] residualForce, double[] residualTorque) {
        double opposition = FlapWrenchSafety.opposition(
                FlapWrenchSafety.composed(evaluation, residualForce, residualTorque));
        // Lower is better: allocation error plus the squared opposition of the composed result.
        return evaluation.error() + opposition * opposition;
    }

    public static JointAerodynamicAllocation.Result solve(
            double[] targetForce, double[] targetTorque, double[] current,
            double[] angleTarget, double[] min, double[] max, double[] rates, double dt,
            boolean[] engineMask,
            Function<double[], SymmetricSailFlapAllocation.Wrench> baseline,
            JointAerodynamicAllocation.ActuatorSolver actuatorSolver,
            FlapWrenchSafety.Limits safetyLimits, int seed) {
        int flaps = current.length;
        if (angleTarget.length != flaps || min.length != flaps || max.length != flaps
                || rates.length != flaps) {
            throw new IllegalArgumentException("Flap bounds size");
        }
        for (int i = 0; i < flaps; i++) {
            // Only current and the bounds are checked for finiteness; a non-finite rate reaches
            // step and gives zero movement.
            if (!Double.isFinite(current[i]) || !Double.isFinite(min[i])
                    || !Double.isFinite(max[i]) || min[i] > max[i]) {
                throw new IllegalArgumentException("Flap bounds");
            }
        }
        Map<String, JointAerodynamicAllocation.Evaluation> evaluations =
                new LinkedHashMap<>();
        java.util.function.Function<double[],
                JointAerodynamicAllocation.Evaluation> evaluate = angles -> {
            // Arrays.toString keys let repeated angle sets reuse their evaluation. Cached sets are
            // still returned after the cap is reached, while a new set past MAX_EVALUATIONS yields
            // null, which every caller treats as a rejected candidate.
            String key = Arrays.toString(angles);
            if (evaluations.containsKey(key)) {
                return evaluations.get(key);
            }
            if (evaluations.size() >= MAX_EVALUATIONS) {
                return null;
            }
            JointAerodynamicAllocation.Evaluation evaluation =
                    JointAerodynamicAllocation.evaluate(targetForce,
                            targetTorque, angles, engineMask, baseline,
                            actuatorSolver);
            evaluations.put(key, evaluation);
            return evaluation;
        };
        JointAerodynamicAllocation.Evaluation initial =
                evaluate.apply(current.clone());
        AllocationResult initialSafety =
                FlapWrenchSafety.composed(initial, targetForce, targetTorque);
        // If the recovery limits are active for the starting allocation, the whole search ranks
        // candidates by recovery cost instead of by score.
        boolean balancing = safetyLimits.recovery() != null
                && safetyLimits.recovery().active(initialSafety);
        ToDoubleFunction<JointAerodynamicAllocation.Evaluation> priority =
                evaluation -> balancing
                        ? safetyLimits.recovery().cost(FlapWrenchSafety
                        .composed(evaluation, targetForce, targetTorque))
                        : score(evaluation, targetForce, targetTorque);
        class Search {
            JointAerodynamicAllocation.Evaluation best = initial;
            /**
             * A candidate that stays at current scores its priority plus 0.35 times the same
             * priority, so 1.35 times the initial priority is exactly the cost of staying put.
             */
            double bestScore = priority.applyAsDouble(initial) * 1.35;

            void consider(double[] rawGoal) {
                // Candidates are clipped to one dt of motion, and the accepted angles are always
                // this one-step set, not the horizon set.
                double[] candidate = reachable(rawGoal, current, rates,
                        dt, min, max);
                JointAerodynamicAllocation.Evaluation first =
                        evaluate.apply(candidate);
                if (first == null || !FlapWrenchSafety.admissible(
                        FlapWrenchSafety.composed(first, targetForce,
                                targetTorque), initialSafety, safetyLimits)) {
                    return;
                }
                // The same goal, reachable over the full horizon, shows where continuing would
                // lead; if that set is unavailable or inadmissible, the one-step set is scored
                // twice.
                double[] future = reachable(rawGoal, current, rates,
                        HORIZON_SECONDS, min, max);
                JointAerodynamicAllocation.Evaluation second =
                        evaluate.apply(future);
                if (second == null || !FlapWrenchSafety.admissible(
                        FlapWrenchSafety.composed(second, targetForce,
                                targetTorque), initialSafety, safetyLimits)) {
                    second = first;
                }
                double combined = priority.applyAsDouble(first)
                        + 0.35 * priority.applyAsDouble(second);
                if (Double.isFinite(combined)
                        && combined < bestScore - 1.0e-8) {
                    best = first;
                    bestScore = combined;
                }
            }
        }
        Search search = new Search();
        search.consider(angleTarget);

        double[] center = current.clone();
        // Probe one horizon step each way per axis and combine the better move of each axis.
        for (int n = 0; n < flaps && evaluations.size() < MAX_EVALUATIONS - 8; n++) {
            // Axes are visited starting at seed modulo flaps, so 3 flaps and seed 4 give axes 1,
            // 2, 0; probing stops once fewer than 8 evaluations remain for the later steps.
            int axis = Math.floorMod(seed + n, flaps);
            // Each axis starts from the initial priority, so center moves on that axis only if a
            // probe improves on it.
            double bestAxis = priority.applyAsDouble(initial);
            for (int sign : new int[]{-1, 1}) {
                double[] goal = current.clone();
                goal[axis] = Math.max(min[axis], Math.min(max[axis],
                        current[axis] + sign * step(rates[axis], HORIZON_SECONDS)));
                JointAerodynamicAllocation.Evaluation evaluation = evaluate.apply(goal);
                if (evaluation != null
                        && priority.applyAsDouble(evaluation) < bestAxis) {
                    bestAxis = priority.applyAsDouble(evaluation);
                    center[axis] = goal[axis];
                }
                // Each probe is also tried as a candidate on its own.
                search.consider(goal);
            }
        }
        // Combines the winning direction of every probed axis into one candidate.
        search.consider(center);
        // The two low bits of pair give four sign patterns for axisA and axisB: 0 gives (-,-), 1
        // gives (+,-), 2 gives (-,+) and 3 gives (+,+); the loops stop when one evaluation slot is
        // left.
        for (int pair = 0; pair < 4 && evaluations.size() < MAX_EVALUATIONS - 1; pair++) {
            for (int first = 0; first < flaps
                    && evaluations.size() < MAX_EVALUATIONS - 1; first++) {
                for (int second = first + 1; second < flaps
                        && evaluations.size() < MAX_EVALUATIONS - 1; second++) {
                    int axisA = Math.floorMod(seed + first, flaps);
                    int axisB = Math.floorMod(seed + second, flaps);
                    double[] goal = current.clone();
                    goal[axisA] += ((pair & 1) == 0 ? -1 : 1)
                            * step(rates[axisA], HORIZON_SECONDS);
                    goal[axisB] += ((pair & 2) == 0 ? -1 : 1)
                            * step(rates[axisB], HORIZON_SECONDS);
                    // Clipped here to horizon reach and bounds, then to one-step reach inside
                    // consider.
                    search.consider(reachable(goal, current, rates,
                            HORIZON_SECONDS, min, max));
                }
            }
        }
        // best is still the initial evaluation if no candidate beat the stay-put cost.
        return new JointAerodynamicAllocation.Result(search.best.flaps(), search.best.actuators(),
                initial.error(), search.best.error(), 1, evaluations.size(),
                initial.engineEffort(), search.best.engineEffort());
    }
}
