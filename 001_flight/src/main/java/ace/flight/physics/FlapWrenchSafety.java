/*
 * Judges allocations in which actuator and flap torque may push against the requested torque.
 * opposition measures that pushback. admissible rejects candidates that lose lift support, force
 * accuracy, braking or torque accuracy relative to an anchor, deferring to AttitudeRecovery when
 * it is active. prefer ranks admissible candidates. choose composes the normal allocation into an
 * anchor; if it opposes or recovery is active, it tries 24 blends toward the torque allocation and
 * keeps the preferred one.
 */
package ace.flight.physics;

import java.util.List;
import java.util.function.Function;

import org.joml.Vector3d;

public final class FlapWrenchSafety {
   private FlapWrenchSafety() {
   }

   public static double opposition(AllocationResult result) {
      double sum = 0.0D;

      for(int i = 0; i < 3; ++i) {
         double target = result.targetTorque()[i];
         double actual = result.actualTorque()[i];
         // Any non-finite component makes opposition infinite, so such a result always needs
         // correction and never wins on opposition.
         if (!Double.isFinite(target) || !Double.isFinite(actual)) {
            return Double.POSITIVE_INFINITY;
         }

         // Only axes whose target magnitude exceeds 0.5 are scored.
         if (!(Math.abs(target) <= 0.5D)) {
            // Counts actual torque against the target's sign beyond a 0.05 deadband; target +2
            // with actual −0.3 contributes (0.25)² = 0.0625.
            double alignedOppositeContribution = Math.max(0.0D, -Math.signum(target) * actual - 0.05D);
            sum += alignedOppositeContribution * alignedOppositeContribution;
         }
      }

      return Math.sqrt(sum);
   }

   public static boolean needsCorrection(AllocationResult result) {
      return opposition(result) > 1.0E-6D;
   }

   public static boolean admissible(AllocationResult candidate, AllocationResult anchor, FlapWrenchSafety.Limits limits) {
      // While recovery is active, its own rule replaces every check below.
      if (limits.recovery() != null && limits.recovery().active(anchor)) {
         return limits.recovery().admissible(candidate, anchor, limits);
      } else {
         for(double value : candidate.actualForce()) {
            if (!Double.isFinite(value)) {
               return false;
            }
         }

         for(double value : candidate.actualTorque()) {
            if (!Double.isFinite(value)) {
               return false;
            }
         }

         Vector3d actualForce = new Vector3d(candidate.actualForce());
         Vector3d currentForce = new Vector3d(anchor.actualForce());
         Vector3d requestedForce = new Vector3d(anchor.targetForce());
         // Force along up may fall at most supportMargin below the lower of the current and
         // requested values; weight 100 gives a margin of 2.
         double minimumSupport = Math.min(currentForce.dot(limits.up()), requestedForce.dot(limits.up())) - limits.supportMargin();
         if (actualForce.dot(limits.up()) < minimumSupport - 1.0E-8D) {
            return false;
         }

         double forceError = AllocationPriority.error(candidate.actualForce(), anchor.targetForce());
         double currentForceError = AllocationPriority.error(anchor.actualForce(), anchor.targetForce());
         // Force error may grow by at most forceMargin over the anchor's; weight 100 allows 10.
         if (forceError > currentForceError + limits.forceMargin() + 1.0E-8D) {
            return false;
         }

         double requestedForward = requestedForce.dot(limits.forward());
         double currentForward = currentForce.dot(limits.forward());
         // When braking is requested, forward force may not exceed the weaker braking of the
         // requested and current values, capped at zero; with requested −5 and current −2, a
         // candidate at −1 fails.
         double brakingCeiling = Math.min(0.0D, Math.max(requestedForward, currentForward));
         if (requestedForward < -1.0E-8D && actualForce.dot(limits.forward()) > brakingCeiling + 1.0E-8D) {
            return false;
         }

         double forwardError = Math.abs(new Vector3d(actualForce).sub(requestedForce).dot(limits.forward()));
         double currentForwardError = Math.abs(new Vector3d(currentForce).sub(requestedForce).dot(limits.forward()));
         if (forwardError > currentForwardError + limits.forceMargin() + 1.0E-8D) {
            return false;
         }

         for(int axis = 0; axis < 3; ++axis) {
            double target = anchor.targetTorque()[axis];
            // Per-axis torque error may grow by 0.05 plus 1% of the target, so a target of 10
            // allows 0.15.
            double tolerance = 0.05D + 0.01D * Math.abs(target);
            double currentError = Math.abs(anchor.actualTorque()[axis] - target);
            double actualError = Math.abs(candidate.actualTorque()[axis] - target);
            if (actualError > currentError + tolerance + 1.0E-8D) {
               return false;
            }
         }

         return true;
      }
   }

   public static boolean prefer(AllocationResult candidate, AllocationResult previous, AllocationResult anchor, FlapWrenchSafety.Limits limits) {
      if (!admissible(candidate, anchor, limits)) {
         return false;
      } else if (limits.recovery() != null && limits.recovery().active(anchor)) {
         // In recovery, lower recovery cost wins; costs within 1e-8 fall back to the smaller force
         // error.
         double candidateSafety = limits.recovery().cost(candidate);
         double previousSafety = limits.recovery().cost(previous);
         if (Math.abs(candidateSafety - previousSafety) > 1.0E-8D) {
            return candidateSafety < previousSafety;
         } else {
            return AllocationPriority.error(candidate.actualForce(), anchor.targetForce()) < AllocationPriority.error(previous.actualForce(), anchor.targetForce()) - 1.0E-8D;
         }
      } else {
         // Otherwise lower opposition wins, and near ties go to the smaller torque error; an equal
         // candidate never displaces previous.
         double candidateOppose = opposition(candidate);
         double previousOppose = opposition(previous);
         if (candidateOppose < previousOppose - 1.0E-6D) {
            return true;
         } else if (candidateOppose > previousOppose + 1.0E-6D) {
            return false;
         } else {
            return AllocationPriority.error(candidate.actualTorque(), anchor.targetTorque()) < AllocationPriority.error(previous.actualTorque(), anchor.targetTorque()) - 1.0E-6D;
         }
      }
   }

   public static FlapWrenchSafety.Choice choose(AllocationResult normal, AllocationResult torque, List<IntegratedSailAerodynamics.Sample> coefficients, double[][] arms, Function<AllocationResult, AllocationResult> compose, FlapWrenchSafety.Limits limits) {
      AllocationResult anchor = compose.apply(normal);
      // The starting choice is the unblended normal allocation at fraction 0.
      FlapWrenchSafety.Choice best = new FlapWrenchSafety.Choice(normal, anchor, 0.0D, needsCorrection(anchor));
      if (needsCorrection(anchor) || limits.recovery() != null && limits.recovery().active(anchor)) {
         // Blend from the normal toward the torque allocation: fine steps first, then coarse
         for(int step = 1; step <= 24; ++step) {
            // Steps 1–8 give fine fractions from 1/128 to 1/16; steps 9–24 give 2/17 up to 1, so
            // the last step is the full torque allocation.
            double fraction = step <= 8 ? step / 128.0D : (step - 7) / 17.0D;
            double[][] thrusterForces = new double[arms.length][3];
            Vector3d actualForce = new Vector3d();
            Vector3d actualTorque = new Vector3d();

            for(int i = 0; i < arms.length; ++i) {
               IntegratedSailAerodynamics.Sample model = coefficients.get(i);
               Vector3d force;
               if (model == null) {
                  // Without an aerodynamic sample, forces are blended linearly.
                  force = (new Vector3d(normal.thrusterForces()[i])).lerp(new Vector3d(torque.thrusterForces()[i]), fraction);
               } else {
                  double normalCoefficient = model.coefficientForForce(new Vector3d(normal.thrusterForces()[i]));
                  double torqueCoefficient = model.coefficientForForce(new Vector3d(torque.thrusterForces()[i]));
                  // With a sample, the coefficient is blended instead, and the force is recomputed
                  // from the model at that coefficient.
                  force = model.force(normalCoefficient + (torqueCoefficient - normalCoefficient) * fraction);
               }

               thrusterForces[i] = new double[]{force.x, force.y, force.z};
               actualForce.add(force);
               actualTorque.add((new Vector3d(arms[i])).cross(force));
            }

            AllocationResult candidate = new AllocationResult(thrusterForces, array(actualForce), array(actualTorque), normal.targetForce(), normal.targetTorque());
            AllocationResult composed = compose.apply(candidate);
            // Each candidate is compared with the best composed result so far, always against the
            // same anchor.
            if (prefer(composed, best.composed(), anchor, limits)) {
               best = new FlapWrenchSafety.Choice(candidate, composed, fraction, needsCorrection(composed));
            }
         }

         return best;
      } else {
         return best;
      }
   }

   public static AllocationResult composed(JointAerodynamicAllocation.Evaluation evaluation, double[] forceLimits, double[] torqueLimits) {
      Vector3d force = (new Vector3d(evaluation.actuators().actualForce())).add(evaluation.flaps().predictedWrench().force());
      Vector3d torque = (new Vector3d(evaluation.actuators().actualTorque())).add(evaluation.flaps().predictedWrench().torque());
      // The limit arrays fill the target force and torque fields of the result.
      return new AllocationResult(evaluation.actuators().thrusterForces(), array(force), array(torque), forceLimits, torqueLimits);
   }

   private static double[] array(Vector3d vector) {
      return new double[]{vector.x, vector.y, vector.z};
   }

   public static record Choice(AllocationResult variable, AllocationResult composed, double fraction, boolean unresolvedOpposition) {
   }

   public static record Limits(Vector3d up, Vector3d forward, double weight, AttitudeRecovery recovery) {
      public Limits(Vector3d up, Vector3d forward, double weight) {
         this(up, forward, weight, null);
      }

      public Limits {
         up = unit(up);
         forward = unit(forward);
         // Null, non-finite or near-zero directions become the zero vector, so their dot-product
         // checks see zero; a non-finite weight becomes 0.
         weight = Double.isFinite(weight) ? Math.max(0.0D, weight) : 0.0D;
      }

      private static Vector3d unit(Vector3d v) {
         return v != null && v.isFinite() && !(v.lengthSquared() <= 1.0E-12D) ? (new Vector3d(v)).normalize() : new Vector3d();
      }

      double forceMargin() {
         // Never below 1, otherwise 10% of weight.
         return Math.max(1.0D, this.weight * 0.1D);
      }

      double supportMargin() {
         // Never below 0.5, otherwise 2% of weight.
         return Math.max(0.5D, this.weight * 0.02D);
      }
   }
}
