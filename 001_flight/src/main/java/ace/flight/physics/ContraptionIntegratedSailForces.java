package ace.flight.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Accumulates sail lift and drag impulses and their torques about the center of mass into one batch. */
public final class ContraptionIntegratedSailForces {
    private ContraptionIntegratedSailForces() {
    }

    public record Point(Vector3d center, Vector3d liftImpulse, Vector3d dragImpulse) {
    }

    /**
     * A batch is single-use: once consumed, further adds are ignored so the aggregate cannot be
     * applied twice.
     */
    public static final class Batch {
        private final List<Point> points = new ArrayList<>();
        private final Vector3d linear = new Vector3d();
        private final Vector3d angular = new Vector3d();
        private boolean consumed;

        public void add(Vector3d center, Vector3dc centerOfMass, IntegratedSailAerodynamics.Sample sample, double dt) {
            // Zero, negative or non-finite steps and non-finite centers are dropped before any
            // impulse is formed.
            if (consumed || !Double.isFinite(dt) || dt <= 0.0 || !center.isFinite()) {
                return;
            }
            // Forces are scaled by dt, so each point stores an impulse rather than a force.
            Vector3d lift = sample.lift(1.0).mul(dt);
            Vector3d drag = new Vector3d(sample.baseDrag()).add(sample.inducedDrag(1.0)).mul(dt);
            Vector3d total = new Vector3d(lift).add(drag);
            // Torque is taken about the center of mass: arm from the center of mass to the sail
            // center, crossed with the summed impulse.
            Vector3d torque = new Vector3d(center).sub(centerOfMass).cross(total);
            // A point whose impulse or torque is not finite is skipped whole, so the sums and the
            // point list stay in step.
            if (!total.isFinite() || !torque.isFinite()) {
                return;
            }
            linear.add(total);
            angular.add(torque);
            points.add(new Point(new Vector3d(center), lift, drag));
        }

        /** Adds the aggregate to the given vectors and returns the point details; only the first call has effect. */
        public List<Point> consume(Vector3d nativeLinear, Vector3d nativeAngular) {
            if (consumed) {
                return List.of();
            }
            // Set before touching the targets, so a second call returns an empty list and adds
            // nothing.
            consumed = true;
            nativeLinear.add(linear);
            nativeAngular.add(angular);
            return List.copyOf(points);
        }
    }
}
