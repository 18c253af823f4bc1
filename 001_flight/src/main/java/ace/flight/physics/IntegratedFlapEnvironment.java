/*
 * Wraps a pressure sampler so that it also reports air density at local coordinates, using the
 * pose and sea level captured once at call time. Pressure queries pass straight through, while
 * density comes from an altitude rebuilt linearly from local coordinates.
 */
package ace.flight.physics;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Vector3d;

public final class IntegratedFlapEnvironment {
   private IntegratedFlapEnvironment() {
   }

   public static SymmetricSailFlapAllocation.PressureSampler capture(SymmetricSailFlapAllocation.PressureSampler pressures, Pose3dc pose, double seaLevel) {
      // World altitude as a linear function of local coordinates
      Vector3d origin = pose.transformPosition(new Vector3d());
      // Each term is the world-height change per local unit along one axis; for an affine pose
      // this linear form gives exact heights, and an unrotated, unscaled pose gives 0, 1 and 0.
      double xAltitude = pose.transformPosition(new Vector3d(1.0D, 0.0D, 0.0D)).y - origin.y;
      double yAltitude = pose.transformPosition(new Vector3d(0.0D, 1.0D, 0.0D)).y - origin.y;
      double zAltitude = pose.transformPosition(new Vector3d(0.0D, 0.0D, 1.0D)).y - origin.y;
      double altitude = origin.y;
      // The sampler keeps the captured values, so later pose changes do not affect it.
      return new SymmetricSailFlapAllocation.PressureSampler() {
         @Override
         public double getPressure(double x, double y, double z) {
            return pressures.getPressure(x, y, z);
         }

         @Override
         public double integratedDensity(double x, double y, double z) {
            return IntegratedSailAerodynamics.density(altitude + xAltitude * x + yAltitude * y + zAltitude * z, seaLevel);
         }
      };
   }
}
