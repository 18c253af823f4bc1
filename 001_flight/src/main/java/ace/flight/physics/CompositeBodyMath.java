package ace.flight.physics;

import java.util.List;
import java.util.Optional;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/** Mass, centre of mass and inertia of several rigid parts treated as one body. */
public final class CompositeBodyMath {
    private CompositeBodyMath() {
    }

    /**
     * One member: its mass, its centre of mass and its inertia about that centre, all in the
     * common frame. The vectors are copied.
     */
    public record Part(double mass, Vector3d center, Matrix3d inertia) {
        /**
         * Both values are copied on the way in, so later changes to the caller's vector or matrix
         * leave the part unchanged.
         */
        public Part {
            center = new Vector3d(center);
            inertia = new Matrix3d(inertia);
        }

        @Override
        public Vector3d center() {
            return new Vector3d(center);
        }

        @Override
        public Matrix3d inertia() {
            return new Matrix3d(inertia);
        }
    }

    public record Combined(double mass, Vector3d centerOfMass, Matrix3d inertiaTensor) {
        public Combined {
            centerOfMass = new Vector3d(centerOfMass);
            inertiaTensor = new Matrix3d(inertiaTensor);
        }

        @Override
        public Vector3d centerOfMass() {
            return new Vector3d(centerOfMass);
        }

        @Override
        public Matrix3d inertiaTensor() {
            return new Matrix3d(inertiaTensor);
        }
    }

    /**
     * Total mass, mass-weighted centre, and the inertia about that centre by the parallel-axis
     * theorem: each part adds I + m(|d|²E − d dᵀ), d being its offset from the combined centre.
     * Empty when there are no parts or when any mass is not positive and finite.
     */
    public static Optional<Combined> combine(List<Part> parts) {
        if (parts == null || parts.isEmpty()) {
            return Optional.empty();
        }
        double total = 0.0;
        Vector3d weighted = new Vector3d();
        for (Part part : parts) {
            // A single bad mass or centre would corrupt the weighted centre, so the whole result
            // becomes empty.
            if (!Double.isFinite(part.mass()) || part.mass() <= 0.0 || !part.center.isFinite()) {
                return Optional.empty();
            }
            total += part.mass();
            // weighted accumulates m·c. For example, 1 kg at x=0 and 3 kg at x=4 give a centre at
            // x=3.
            weighted.fma(part.mass(), part.center);
        }
        // total is positive here, because every mass passed the check above.
        Vector3d center = weighted.div(total);
        Matrix3d inertia = new Matrix3d().zero();
        for (Part part : parts) {
            // In that example the offsets are −3 and +1, adding 9 and 3 to Iyy and to Izz.
            Vector3d d = new Vector3d(part.center).sub(center);
            double m = part.mass();
            double dd = d.lengthSquared();
            // Parallel-axis term m(|d|²E − d dᵀ), written element by element (column-major).
            Matrix3d shift = new Matrix3d(
                    m * (dd - d.x * d.x), -m * d.y * d.x, -m * d.z * d.x,
                    -m * d.x * d.y, m * (dd - d.y * d.y), -m * d.z * d.y,
                    -m * d.x * d.z, -m * d.y * d.z, m * (dd - d.z * d.z));
            // Each part's inertia must be about its own centre; the shift moves it to the combined
            // centre.
            inertia.add(part.inertia).add(shift);
        }
        // Finite inputs can still overflow to infinity, so the sums are checked once more.
        if (!center.isFinite() || !inertia.isFinite()) {
            return Optional.empty();
        }
        return Optional.of(new Combined(total, center, inertia));
    }
}
