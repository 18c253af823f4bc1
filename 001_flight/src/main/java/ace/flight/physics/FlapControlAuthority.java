/*
 * Measures how much of the requested angular acceleration an allocation actually delivers and
 * smooths that into a maneuver scale between 0.15 and 1. observe maps target and actual torque
 * through the inverse inertia and filters the worst axis ratio, dropping fast and recovering
 * slowly. begin opens a Scope that publishes a snapshot for one body on the current thread, and
 * current returns it only for that same body. Closing a Scope restores the entry it replaced, so
 * scopes must close in reverse order of opening.
 */
package ace.flight.physics;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;

public final class FlapControlAuthority {
   private FlapControlAuthority() {
   }

   public static FlapControlAuthority.Snapshot observe(FlapControlAuthority.Snapshot previous, AllocationResult result, Matrix3dc inertia, Vector3d angularVelocity, double elapsedSeconds) {
      // elapsedSeconds must lie in (0, 0.25], and the inertia determinant must exceed 1e-9 so the
      // inversion below is well-defined.
      if (result != null && inertia != null && (new Matrix3d(inertia)).isFinite() && !(inertia.determinant() <= 1.0E-9D) && angularVelocity != null && angularVelocity.isFinite() && Double.isFinite(elapsedSeconds) && !(elapsedSeconds <= 0.0D) && !(elapsedSeconds > 0.25D)) {
         Matrix3d inverse = (new Matrix3d(inertia)).invert();
         Vector3d desired = inverse.transform(new Vector3d(result.targetTorque()));
         Vector3d actual = inverse.transform(new Vector3d(result.actualTorque()));
         if (desired.isFinite() && actual.isFinite()) {
            double minimumFraction = 1.0D;
            boolean demand = false;

            for(int axis = 0; axis < 3; ++axis) {
               double requested = desired.get(axis);
               // Axes with a requested magnitude of 0.12 or less are ignored; the ratio is clamped
               // to [0, 1], so overshoot counts as 1 and a reversed response counts as 0.
               if (!(Math.abs(requested) <= 0.12D)) {
                  demand = true;
                  minimumFraction = Math.min(minimumFraction, Math.max(0.0D, Math.min(1.0D, actual.get(axis) / requested)));
               }
            }

            double error = desired.distance(actual);
            double old = previous.available() ? previous.maneuverScale() : 1.0D;
            // With demand, the target is the worst axis ratio, floored at 0.15. Without demand,
            // the target returns to 1 only when the body is nearly still and the error is small;
            // otherwise it holds the old value.
            double target = demand ? Math.max(0.15D, minimumFraction) : (angularVelocity.length() < 0.1D && error < 0.12D ? 1.0D : old);
            // Drop quickly when authority is lost, recover slowly
            double tau = target < old ? 0.1D : 4.0D;
            // First-order lag; with elapsed 0.05 and tau 0.1 the step factor is about 0.39, so
            // moving from 1 toward 0.4 gives about 0.76.
            double next = old + (target - old) * (1.0D - Math.exp(-elapsedSeconds / tau));
            return new FlapControlAuthority.Snapshot(true, Math.max(0.15D, Math.min(1.0D, next)), error);
         } else {
            return FlapControlAuthority.Snapshot.unavailable();
         }
      } else {
         return FlapControlAuthority.Snapshot.unavailable();
      }
   }

   private static final ThreadLocal<FlapControlAuthority.Entry> CURRENT = new ThreadLocal<>();

   public static FlapControlAuthority.Snapshot current(Object body) {
      FlapControlAuthority.Entry entry = CURRENT.get();
      // The body is matched by identity.
      return entry != null && entry.body() == body ? entry.snapshot() : FlapControlAuthority.Snapshot.unavailable();
   }

   public static FlapControlAuthority.Scope begin(Object body, FlapControlAuthority.Snapshot snapshot) {
      return new FlapControlAuthority.Scope(body, snapshot);
   }

   public static record Snapshot(boolean available, double maneuverScale, double accelerationError) {
      public static FlapControlAuthority.Snapshot unavailable() {
         return new FlapControlAuthority.Snapshot(false, 1.0D, 0.0D);
      }

      public double turnRateScale() {
         // Square root, so a scale of 0.25 gives a turn-rate scale of 0.5.
         return Math.sqrt(this.maneuverScale);
      }
   }

   private static record Entry(Object body, FlapControlAuthority.Snapshot snapshot) {
   }

   public static final class Scope implements AutoCloseable {
      private final FlapControlAuthority.Entry previous;

      private Scope(Object body, FlapControlAuthority.Snapshot snapshot) {
         // The replaced entry is saved here so that close can restore nested scopes.
         this.previous = FlapControlAuthority.CURRENT.get();
         FlapControlAuthority.CURRENT.set(new FlapControlAuthority.Entry(body, snapshot));
      }

      @Override
      public void close() {
         if (this.previous == null) {
            FlapControlAuthority.CURRENT.remove();
         } else {
            FlapControlAuthority.CURRENT.set(this.previous);
         }

      }
   }
}
