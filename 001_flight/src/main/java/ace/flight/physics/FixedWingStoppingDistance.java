/*
 * Estimates how far a fixed-wing craft travels while slowing from performance.vr() to STOP_SPEED
 * using engine, flap and wing braking. estimate wraps estimateChecked so that any runtime
 * exception becomes UNAVAILABLE. estimateChecked gathers a constant engine term, per-flap linear
 * and quadratic terms and a wing quadratic term, then calls integrate to get a bound. When flaps
 * add quadratic drag, it integrates again, picking the best sampled flap angle at each speed.
 * Cached keeps an estimate with tick, topology and session stamps and returns it only while all
 * three still match and it is under 100 ticks old.
 */
package ace.flight.physics;

import ace.flight.navigation.NavigationThrustSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joml.Vector3d;

public final class FixedWingStoppingDistance {
   /**
    * Lower end of both integrals; any distance covered below this speed is not counted.
    */
   public static final double STOP_SPEED = 0.25D;

   private FixedWingStoppingDistance() {
   }

   /**
    * Exceptions thrown by the flap model, the aerodynamics or the thrust snapshot during the
    * calculation all collapse into an UNAVAILABLE estimate.
    */
   public static FixedWingStoppingDistance.Estimate estimate(FixedWingPerformance.Estimate performance, NavigationThrustSnapshot thrust, List<FixedWingPerformance.Wing> wings, List<FixedWingPerformance.AngleRange> flapRanges, FixedWingPerformance.FlapModel flapModel, Vector3d velocityAxis, double mass) {
      try {
         return estimateChecked(performance, thrust, wings, flapRanges, flapModel, velocityAxis, mass);
      } catch (RuntimeException invalidModel) {
         return FixedWingStoppingDistance.Estimate.unavailable();
      }
   }

   private static FixedWingStoppingDistance.Estimate estimateChecked(FixedWingPerformance.Estimate performance, NavigationThrustSnapshot thrust, List<FixedWingPerformance.Wing> wings, List<FixedWingPerformance.AngleRange> flapRanges, FixedWingPerformance.FlapModel flapModel, Vector3d velocityAxis, double mass) {
      // Requires a ready performance estimate, an available thrust snapshot that is not
      // direct-force, a finite positive mass, and a finite velocityAxis whose squared length is
      // within 1e-6 of one.
      if (performance.ready() && thrust.available() && !thrust.directForce() && Double.isFinite(mass) && !(mass <= 0.0D) && velocityAxis.isFinite() && !(Math.abs(velocityAxis.lengthSquared() - 1.0D) > 1.0E-6D)) {
         // The thrust snapshot must describe the same mass within 1%, or 1e-6 for tiny masses; for
         // mass 1000, snapshot masses from 990 to 1010 pass.
         if (!(Math.abs(thrust.mass() - mass) > Math.max(1.0E-6D, mass * 0.01D))) {
            // Strongest braking thrust per linked engine group
            HashMap<Integer, Double> engineBest = new HashMap<>();

            for(NavigationThrustSnapshot.Thruster thruster : thrust.thrusters()) {
               // Cosine between the thrust direction and the reverse of travel, clamped to [-1, 1]
               // so that rounding cannot push acos to NaN.
               double alignment = Math.max(-1.0D, Math.min(1.0D, -(new Vector3d(thruster.directionX(), thruster.directionY(), thruster.directionZ())).dot(velocityAxis)));
               // Angle in radians by which reverse travel lies outside the thruster's cone;
               // halfAngle is in degrees, and the result is zero inside the cone.
               double outside = Math.max(0.0D, Math.acos(alignment) - Math.toRadians(thruster.halfAngle()));
               double support = Math.max(0.0D, Math.cos(outside));
               // Thrust is scaled by the cosine of that excess; with a 30° half-angle and travel
               // 90° off axis, the excess is 60° and the force is half the maximum.
               double force = support < 1.0E-10D ? 0.0D : thruster.maximum() * support;
               // Thrusters that share a linkedIndex count once, through their best member;
               // separate groups are summed below.
               engineBest.merge(thruster.linkedIndex(), force, Math::max);
            }

            // Constant term of the deceleration model, scaled by actuatorToNetScale and passed to
            // integrate as engine.
            double engine = engineBest.values().stream().mapToDouble(Double::doubleValue).sum() * thrust.actuatorToNetScale();
            ArrayList<List<double[]>> flapCandidates = new ArrayList<>();
            double flapLinear = 0.0D;
            double flapQuadratic = 0.0D;

            for(int i = 0; i < flapRanges.size(); ++i) {
               FixedWingPerformance.AngleRange range = flapRanges.get(i);
               double bestLinear = 0.0D;
               double bestQuadratic = 0.0D;
               ArrayList<double[]> candidate = new ArrayList<>();
               // Roughly one interval per 2 of flap range, between 1 and 180; the loop includes
               // both ends, so a range of 0 to 45 gives 23 intervals and 24 angles.
               int samples = Math.max(1, (int)Math.ceil((range.max() - range.min()) / 2.0D));
               samples = Math.min(180, samples);

               for(int j = 0; j <= samples; ++j) {
                  double angle = range.min() + (range.max() - range.min()) * j / samples;
                  Vector3d quadratic = flapModel.quadratic(i, angle, 1.0D).force();
                  // Only the component opposing travel counts as braking, floored at zero.
                  double quadraticForce = Math.max(0.0D, -quadratic.dot(velocityAxis));
                  Vector3d total = flapModel.predict(i, angle, 1.0D).force();
                  // The linear part is the total predicted force minus the quadratic part, taken
                  // against travel and floored at zero.
                  double linearForce = Math.max(0.0D, (new Vector3d(total)).sub(quadratic).dot(velocityAxis) * -1.0D);
                  // Each pair keeps the linear and quadratic coefficients of one angle, so the
                  // refinement can evaluate linear·v + quadratic·v² for that single angle.
                  candidate.add(new double[]{linearForce, quadraticForce});
                  bestLinear = Math.max(bestLinear, linearForce);
                  // The two maxima are tracked separately and may come from different angles, so
                  // summing them overstates what any one flap angle delivers.
                  bestQuadratic = Math.max(bestQuadratic, quadraticForce);
               }

               flapLinear += bestLinear;
               flapQuadratic += bestQuadratic;
               flapCandidates.add(candidate);
            }

            double wingQuadratic = 0.0D;

            for(FixedWingPerformance.Wing wing : wings) {
               IntegratedSailAerodynamics.Sample sample = IntegratedSailAerodynamics.sample(velocityAxis, velocityAxis, wing.normal(), wing.density(), wing.tier(), wing.mode());
               // Each wing contributes the larger opposing component of the sample forces at 0 and
               // 1, floored at zero.
               wingQuadratic += Math.max(0.0D, Math.max(-sample.force(0.0D).dot(velocityAxis), -sample.force(1.0D).dot(velocityAxis)));
            }

            // Converts the flap and wing forces to acceleration by multiplying by
            // actuatorToNetScale and dividing by mass.
            double scale = thrust.actuatorToNetScale() / mass;
            // Because it uses the combined per-flap maxima, this bound's deceleration is never
            // below the refined one, so its distance is never longer.
            FixedWingStoppingDistance.Estimate bound = integrate(performance.vr(), engine, flapLinear * scale, (wingQuadratic + flapQuadratic) * scale);
            // Refinement runs only for a READY bound, a start speed above STOP_SPEED and a nonzero
            // flap quadratic term; otherwise the bound is returned as it is.
            if (bound.status() == FixedWingStoppingDistance.Status.READY && !(performance.vr() <= STOP_SPEED) && flapQuadratic != 0.0D) {
               // Refine using the best flap angle per speed instead of the summed upper bounds
               double base = Math.log(performance.vr() / STOP_SPEED) / 256.0D;
               double distance = 0.0D;

               for(int i = 0; i < 256; ++i) {
                  double start = STOP_SPEED * Math.exp(base * i);
                  double end = STOP_SPEED * Math.exp(base * (i + 1));
                  double speed = (start + end) * 0.5D;
                  // Deceleration at the interval midpoint; each flap then adds the best of its
                  // sampled angles at this particular speed.
                  double deceleration = engine + wingQuadratic * scale * speed * speed;

                  for(List<double[]> candidate : flapCandidates) {
                     double best = 0.0D;
                     for(double[] pair : candidate) {
                        best = Math.max(best, pair[0] * speed + pair[1] * speed * speed);
                     }
                     deceleration += best * scale;
                  }

                  // A non-positive deceleration in any interval ends the search with NO_BRAKING
                  // and zero distance.
                  if (!(deceleration > 0.0D)) {
                     return new FixedWingStoppingDistance.Estimate(FixedWingStoppingDistance.Status.NO_BRAKING, performance.vr(), 0.0D, engine, flapLinear * scale, (wingQuadratic + flapQuadratic) * scale);
                  }

                  // Midpoint rule for dx = v dv / a(v).
                  distance += (end - start) * speed / deceleration;
               }

               // The reported flap and wing fields keep the summed bound terms, not the per-speed
               // choice.
               return Double.isFinite(distance) ? new FixedWingStoppingDistance.Estimate(FixedWingStoppingDistance.Status.READY, performance.vr(), distance, engine, flapLinear * scale, (wingQuadratic + flapQuadratic) * scale) : FixedWingStoppingDistance.Estimate.unavailable();
            } else {
               return bound;
            }
         } else {
            return FixedWingStoppingDistance.Estimate.unavailable();
         }
      } else {
         return FixedWingStoppingDistance.Estimate.unavailable();
      }
   }

   // Integrates v / a(v) over log-spaced speed intervals down to STOP_SPEED
   static FixedWingStoppingDistance.Estimate integrate(double speed, double engine, double linear, double quadratic) {
      // Rejects non-finite or negative inputs.
      if (!Double.isFinite(speed) || speed < 0.0D || !Double.isFinite(engine) || !Double.isFinite(linear) || !Double.isFinite(quadratic) || engine < 0.0D || linear < 0.0D || quadratic < 0.0D) {
         return FixedWingStoppingDistance.Estimate.unavailable();
      } else if (speed <= STOP_SPEED) {
         return new FixedWingStoppingDistance.Estimate(FixedWingStoppingDistance.Status.READY, speed, 0.0D, engine, linear, quadratic);
      } else if (engine + linear + quadratic <= 1.0E-12D) {
         return new FixedWingStoppingDistance.Estimate(FixedWingStoppingDistance.Status.NO_BRAKING, speed, 0.0D, engine, linear, quadratic);
      } else {
         double base = Math.log(speed / STOP_SPEED) / 256.0D;
         double distance = 0.0D;

         for(int i = 0; i < 256; ++i) {
            double start = STOP_SPEED * Math.exp(base * i);
            double end = STOP_SPEED * Math.exp(base * (i + 1));
            double velocity = (start + end) * 0.5D;
            // With only the engine term, the sum approaches (v² − 0.25²)/(2·engine); for speed 10
            // and engine 2 that is about 24.98.
            distance += (end - start) * velocity / (engine + linear * velocity + quadratic * velocity * velocity);
         }

         return Double.isFinite(distance) ? new FixedWingStoppingDistance.Estimate(FixedWingStoppingDistance.Status.READY, speed, distance, engine, linear, quadratic) : FixedWingStoppingDistance.Estimate.unavailable();
      }
   }

   /**
    * UNAVAILABLE marks failed checks or a non-finite result; NO_BRAKING marks a deceleration that
    * reaches zero somewhere in the speed range.
    */
   public static enum Status {
      UNAVAILABLE,
      READY,
      NO_BRAKING;
   }

   public static record Estimate(FixedWingStoppingDistance.Status status, double startSpeed, double distance, double engineDeceleration, double flapLinearDeceleration, double wingQuadraticDeceleration) {
      public static FixedWingStoppingDistance.Estimate unavailable() {
         return new FixedWingStoppingDistance.Estimate(FixedWingStoppingDistance.Status.UNAVAILABLE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
      }
   }

   public static record Cached(FixedWingStoppingDistance.Estimate estimate, long tick, long topology, long session) {
      public static FixedWingStoppingDistance.Cached unavailable() {
         // A tick of Long.MIN_VALUE marks an empty cache, so read always falls back to
         // UNAVAILABLE.
         return new FixedWingStoppingDistance.Cached(FixedWingStoppingDistance.Estimate.unavailable(), Long.MIN_VALUE, -1L, -1L);
      }

      public FixedWingStoppingDistance.Estimate read(long now, long currentTopology, long currentSession) {
         // The now >= tick check also rejects a clock that went backwards; a tick of 500 is served
         // for now from 500 to 599.
         return this.tick != Long.MIN_VALUE && now >= this.tick && now - this.tick < 100L && this.topology == currentTopology && this.session == currentSession ? this.estimate : FixedWingStoppingDistance.Estimate.unavailable();
      }
   }
}
