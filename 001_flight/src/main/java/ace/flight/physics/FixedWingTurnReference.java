/*
 * Finds the steepest bank the craft's thrust can sustain at speed vr and the turn radius at that
 * bank. Thrust is taken as 80% of FixedWingManeuverModel.forwardAcceleration. If level drag
 * already exceeds it, the result is POWER_DEFICIT. Otherwise a bisection runs between zero and
 * FixedWingGuidance's bank limit. Cached lets callers reuse a result for under 5 ticks while
 * stamps, model instances and bank all match.
 */
package ace.flight.physics;

import ace.flight.navigation.FixedWingGuidance;
import ace.flight.navigation.NavigationThrustSnapshot;

import org.joml.Vector3d;

public final class FixedWingTurnReference {
   private FixedWingTurnReference() {
   }

   public static FixedWingTurnReference.Estimate estimate(FixedWingPerformance.Estimate performance, FixedWingManeuverModel.Estimate maneuver, NavigationThrustSnapshot thrust, Vector3d forward, double maximumBankDegrees) {
      // Needs ready performance and maneuver estimates, a positive vr and gravity, a finite bank
      // cap, and a usable, non-direct-force thrust snapshot whose mass is within 1% of the
      // maneuver mass.
      if (performance.ready() && maneuver.ready() && Double.isFinite(maximumBankDegrees) && Double.isFinite(performance.vr()) && !(performance.vr() <= 0.0D) && !(maneuver.gravity() <= 0.0D) && thrust != null && thrust.available() && !thrust.directForce() && !(Math.abs(thrust.mass() - maneuver.mass()) > Math.max(1.0E-6D, maneuver.mass() * 0.01D))) {
         double speed = performance.vr();
         // Only 80% of the forward thrust acceleration is counted as available for the turn.
         double thrustAcceleration = 0.8D * FixedWingManeuverModel.forwardAcceleration(thrust, forward, maneuver);
         double levelDrag = maneuver.drag(speed, 0.0D);
         // One finiteness check on the sum catches NaN or infinity in either operand.
         if (!Double.isFinite(thrustAcceleration + levelDrag)) {
            return FixedWingTurnReference.Estimate.unavailable();
         } else if (thrustAcceleration < levelDrag) {
            return new FixedWingTurnReference.Estimate(FixedWingTurnReference.Status.POWER_DEFICIT, 0.0D, 0.0D);
         } else {
            FixedWingGuidance.Settings limits = new FixedWingGuidance.Settings(performance, maneuver.gravity(), maximumBankDegrees, 25.0D);
            double low = 0.0D;
            // The upper end of the search is the guidance bank limit for this speed under the
            // caller's maximum bank.
            double high = FixedWingGuidance.bankLimitRadians(limits, speed);

            // Bisect for the steepest bank whose drag the available thrust can sustain
            for(int iteration = 0; iteration < 10; ++iteration) {
               // Ten halvings shrink the interval to 1/1024 of the limit, about 0.06° for a 60°
               // limit; low always holds a bank whose drag passed, or zero, and the search assumes
               // drag grows with bank.
               double middle = (low + high) * 0.5D;
               if (maneuver.drag(speed, middle) <= thrustAcceleration) {
                  low = middle;
               } else {
                  high = middle;
               }
            }

            // A bank under 0.1° or a roll acceleration at or below 1e-9 gives NO_RELIABLE_TURN.
            if (!(low < Math.toRadians(0.1D)) && !(maneuver.rollAcceleration() <= 1.0E-9D)) {
               double bankDegrees = Math.toDegrees(low);
               // The radius is computed with the found bank passed as the settings' bank limit.
               double radius = FixedWingGuidance.turnRadius(new FixedWingGuidance.Settings(performance, maneuver.gravity(), bankDegrees, 25.0D), speed);
               return Double.isFinite(radius) && radius > 0.0D ? new FixedWingTurnReference.Estimate(FixedWingTurnReference.Status.READY, radius, bankDegrees) : FixedWingTurnReference.Estimate.unavailable();
            } else {
               return new FixedWingTurnReference.Estimate(FixedWingTurnReference.Status.NO_RELIABLE_TURN, 0.0D, 0.0D);
            }
         }
      } else {
         return FixedWingTurnReference.Estimate.unavailable();
      }
   }

   public static enum Status {
      UNAVAILABLE,
      READY,
      POWER_DEFICIT,
      NO_RELIABLE_TURN;
   }

   public static record Cached(FixedWingTurnReference.Estimate estimate, long tick, long topology, long session, FixedWingPerformance.Estimate performance, FixedWingManeuverModel.Estimate model, double bank) {
      public boolean matches(long now, long currentTopology, long currentSession, FixedWingPerformance.Estimate currentPerformance, FixedWingManeuverModel.Estimate currentManeuver, double currentBankDegrees) {
         // Performance and model are compared by reference, so an equal but new estimate object
         // misses the cache; bank must match exactly.
         return now >= this.tick && now - this.tick < 5L && this.topology == currentTopology && this.session == currentSession && this.performance == currentPerformance && this.model == currentManeuver && this.bank == currentBankDegrees;
      }
   }

   public static record Estimate(FixedWingTurnReference.Status status, double radius, double bankDegrees) {
      public static FixedWingTurnReference.Estimate unavailable() {
         return new FixedWingTurnReference.Estimate(FixedWingTurnReference.Status.UNAVAILABLE, 0.0D, 0.0D);
      }
   }
}
