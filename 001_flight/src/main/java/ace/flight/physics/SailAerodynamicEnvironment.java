/*
 * Wraps a pressure sampler and a wind function, memoizing one air sample per exact position, and
 * computes sail drag from velocity relative to the local wind. getPressure and relativeVelocity
 * both read through the cache, so they agree for a position, while integratedDensity goes straight
 * to the wrapped sampler. samples() exposes the cached samples in first-sampled order.
 */
package ace.flight.physics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import org.joml.Vector3d;

/** Pressure sampler that caches air samples per position and computes sail drag against the local wind. */
public final class SailAerodynamicEnvironment implements SymmetricSailFlapAllocation.PressureSampler {
    public record Settings(
            boolean quadratic,
            boolean providersPresent,
            double normalSoftCap,
            double parallelTuning,
            double directionlessTuning
    ) {}

    public record AirSample(Vector3d center, double pressure, Vector3d wind) {}

    private final Settings settings;
    private final SymmetricSailFlapAllocation.PressureSampler pressureSampler;
    private final Function<Vector3d, Vector3d> windSampler;
    /**
     * Keyed by copied positions compared by component values; this class has no removal, so each
     * instance holds every position it has sampled.
     */
    private final LinkedHashMap<Vector3d, AirSample> samples = new LinkedHashMap<>();

    public SailAerodynamicEnvironment(
            Settings settings,
            SymmetricSailFlapAllocation.PressureSampler pressureSampler,
            Function<Vector3d, Vector3d> windSampler
    ) {
        this.settings = settings;
        this.pressureSampler = pressureSampler;
        this.windSampler = windSampler;
    }

    public Settings settings() { return settings; }
    public List<AirSample> samples() { return List.copyOf(samples.values()); }

    /**
     * Only these two block classes get the quadratic drag adjustments.
     */
    public static boolean quadraticBlock(String blockClassName) {
        return "com.simibubi.create.content.contraptions.bearing.SailBlock".equals(blockClassName)
                || "dev.simulated_team.simulated.content.blocks.symmetric_sail.SymmetricSailBlock".equals(blockClassName);
    }

    private AirSample sample(Vector3d position) {
        // The key is a copy, so a caller later mutating its vector cannot corrupt the map; the
        // wind is copied as well.
        return samples.computeIfAbsent(new Vector3d(position), key -> new AirSample(
                new Vector3d(key),
                pressureSampler.getPressure(key.x, key.y, key.z),
                new Vector3d(windSampler.apply(new Vector3d(key)))
        ));
    }

    @Override
    public double getPressure(double x, double y, double z) {
        return sample(new Vector3d(x, y, z)).pressure();
    }

    @Override
    public double integratedDensity(double x, double y, double z) {
        return pressureSampler.integratedDensity(x, y, z);
    }

    @Override
    public Vector3d relativeVelocity(Vector3d position, Vector3d velocityWorld) {
        return new Vector3d(velocityWorld).sub(sample(position).wind());
    }

    @Override
    public Vector3d force(
            SymmetricSailFlapAllocation.Surface surface,
            Vector3d position,
            Vector3d forwardWorld,
            Vector3d velocityWorld,
            double pressure
    ) {
        Vector3d relativeVelocity = relativeVelocity(position, velocityWorld);
        double parallel = surface.parallelDragScalar();
        double directionless = surface.directionlessDragScalar();
        // Relative velocity is scaled by speed only when providers are present, giving a quadratic
        // magnitude. Parallel drag then softens as the normal component grows: with normalSoftCap
        // 2 and a normal component of 8, the divisor is 1 + 8 / 4 = 3.
        if (settings.quadratic() && quadraticBlock(surface.blockClassName())) {
            double speed = relativeVelocity.length();
            if (settings.providersPresent() && speed > 1.0e-8) {
                relativeVelocity.mul(speed);
            }
            parallel *= settings.parallelTuning()
                    / (1.0 + Math.abs(forwardWorld.dot(relativeVelocity))
                    / (settings.normalSoftCap() * settings.normalSoftCap()));
            directionless *= settings.directionlessTuning();
        }
        // Drag opposes relative velocity. It is a parallel term along the sail's forward axis,
        // proportional to the normal component, plus a directionless term along the full relative
        // velocity, with both scaled by pressure.
        return new Vector3d(forwardWorld)
                .mul(-pressure * parallel * forwardWorld.dot(relativeVelocity))
                .fma(-pressure * directionless, relativeVelocity);
    }
}
