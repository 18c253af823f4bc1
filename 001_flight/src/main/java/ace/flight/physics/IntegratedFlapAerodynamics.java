/*
 * Samples flap aerodynamics through the shared sail model in symmetric mode at a fixed tier,
 * passing a zero vector as the second velocity argument.
 */
package ace.flight.physics;

import org.joml.Vector3d;

public record IntegratedFlapAerodynamics(int tier) {
   public IntegratedFlapAerodynamics {
      // Validates the tier
      IntegratedSailAerodynamics.multiplier(tier);
   }

   public IntegratedSailAerodynamics.Sample sample(Vector3d normal, Vector3d velocity, double density) {
      return IntegratedSailAerodynamics.sample(velocity, new Vector3d(), normal, density, this.tier, IntegratedSailMode.SYMMETRIC);
   }
}
