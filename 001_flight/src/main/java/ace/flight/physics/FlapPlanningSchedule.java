/*
 * Decides when flap planning should run. advance accumulates time and reports true after a full
 * period, on a topology change, or when demand reverses against the last planned torque after the
 * minimum period. consume then restarts the timer and stores the torque. Because elapsed starts at
 * a full period, the first advance after creation or reset triggers planning.
 */
package ace.flight.physics;

public final class FlapPlanningSchedule {
   public static final double PERIOD_SECONDS = 0.125D;
   public static final double MIN_PERIOD_SECONDS = 0.05D;
   public static final double RATE_DEGREES_PER_SECOND = 24.0D;
   private double elapsed = PERIOD_SECONDS;
   private double[] plannedTorque;

   public void reset() {
      this.elapsed = PERIOD_SECONDS;
      this.plannedTorque = null;
   }

   public boolean advance(double dt, double[] torque, boolean topologyChanged) {
      if (Double.isFinite(dt) && dt > 0.0D) {
         this.elapsed += dt;
      }

      // A significant torque reversal allows replanning before the full period
      boolean reversal = false;
      if (this.plannedTorque != null) {
         double dot = 0.0D;
         double magnitudeSquared = 0.0D;

         for(int i = 0; i < 3; ++i) {
            dot += this.plannedTorque[i] * torque[i];
            magnitudeSquared += torque[i] * torque[i];
         }

         // A reversal needs a negative dot product and a demand larger than four times the torque
         // tolerance.
         reversal = dot < 0.0D && Math.sqrt(magnitudeSquared) > 4.0D * AllocationPriority.torqueTolerance(torque);
      }

      // The 1e-9 slack lets accumulated steps reach the threshold despite rounding.
      return topologyChanged || this.elapsed + 1.0E-9D >= PERIOD_SECONDS || reversal && this.elapsed + 1.0E-9D >= MIN_PERIOD_SECONDS;
   }

   public double consume(double[] torque) {
      // The duration is capped at one period, so after a 0.3 s gap it reports 0.125.
      double duration = Math.min(PERIOD_SECONDS, this.elapsed);
      this.elapsed = 0.0D;
      this.plannedTorque = torque.clone();
      return duration;
   }
}
