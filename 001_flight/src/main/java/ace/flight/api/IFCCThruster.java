package ace.flight.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Thruster contract for the flight computer: linking, physical limits, per-tick state and
 * allocated force or throttle input.
 */
public interface IFCCThruster {
    /** Link this thruster to a flight computer. */
    void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos);

    default BlockPos getFCCLinkAnchorPos(BlockPos clickedPos) {
        return clickedPos;
    }

    default AABB getFCCSelectionBounds(BlockPos anchorPos) {
        return new AABB(anchorPos);
    }

    /** Remove the link to the flight computer. */
    void clearFCCLinked();

    /** Whether this thruster is currently linked to a flight computer. */
    boolean isFCCLinked();

    /**
     * Default accepts any link; thrusters with placement requirements override this.
     */
    default boolean isFCCLinkConfigurationValid() {
        return true;
    }

    // ===== Physics properties =====

    /**
     * The nozzle direction (block facing). Force is applied opposite to this direction.
     */
    Direction getFCCNozzleDir();

    /**
     * Force direction in local-space. Default is opposite of nozzle facing.
     * Override for non-standard thruster orientations.
     * @return direction vector [x, y, z] in local/facing coordinates
     */
    default double[] getFCCForceDirection() {
        // Thrust pushes the craft away from the nozzle, so force is the negated facing normal; a
        // nozzle facing up (0,1,0) gives force (0,-1,0).
        Vec3i normal = getFCCNozzleDir().getNormal();
        return new double[]{-normal.getX(), -normal.getY(), -normal.getZ()};
    }

    /**
     * Reverse force direction in local space. Thrust is applied along this direction.
     * Returns the opposite of getFCCForceDirection() by default.
     *
     * @return direction vector [x, y, z] for reverse thrust
     */
    default double[] getFCCReverseForceDirection() {
        // Derived from the forward direction, so an override of the forward direction also flips
        // reverse thrust.
        double[] direction = getFCCForceDirection();
        return new double[]{-direction[0], -direction[1], -direction[2]};
    }

    /** Maximum thrust output. */
    float getFCCMaxThrust();

    /** Minimum thrust output when active. Default 0. */
    default float getFCCMinimumThrust() {
        // Zero minimum lets the allocator fully idle an active thruster.
        return 0.0F;
    }

    /** Half-angle of the thrust cone in degrees. */
    float getFCCHalfAngleDeg();

    /** Whether this thruster supports reverse thrust mode. Default false. */
    default boolean isFCCReversible() {
        return false;
    }

    /**
     * Max thrust in reverse mode. Defaults to the forward max thrust.
     * Only relevant when isFCCReversible() returns true.
     *
     * @return reverse max thrust
     */
    default float getFCCReverseMaxThrust() {
        // Reverse limits mirror the forward maximum and cone unless overridden, while the reverse
        // minimum stays 0.
        return getFCCMaxThrust();
    }

    /** Minimum thrust output when reverse mode is active. */
    default float getFCCReverseMinimumThrust() {
        return 0.0F;
    }

    /**
     * Half-angle of the reverse thrust cone in degrees. Defaults to the forward half-angle.
     *
     * @return reverse thrust cone half-angle in degrees
     */
    default float getFCCReverseHalfAngleDeg() {
        return getFCCHalfAngleDeg();
    }

    /** Whether this thruster exposes a reverse-mode configuration tab. */
    default boolean supportsFCCReverseConfig() {
        return false;
    }

    /** Whether this thruster is configured to allow reverse thrust. */
    default boolean isFCCReverseAllowed() {
        // Reversible thrusters allow reverse by default; the setter below is a no-op, so this
        // stays fixed unless both are overridden.
        return isFCCReversible();
    }

    /** Configure whether this thruster is allowed to use reverse thrust. */
    default void setFCCReverseAllowed(boolean allowed) {
    }

    /**
     * Center of thrust in local-space coordinates, relative to the thruster block.
     * Override for thrusters with non-standard application points.
     *
     * @return thrust center offset [x, y, z]
     */
    float[] getFCCThrustCenterOffset();

    // ===== Dynamic state =====

    /** Whether this thruster should react this tick */
    boolean isFCCActive();

    /**
     * Position of the flight computer this thruster is linked to, or null if unresolved.
     */
    @Nullable
    default BlockPos getFCCLinkedComputerPos() {
        // Null means the computer position is unresolved, even when the thruster reports itself
        // linked.
        return null;
    }

    /** Optional key grouping thrusters that share a throttle channel. */
    @Nullable
    default Object getFCCThrottleGroupKey() {
        // Null groups nothing; thrusters returning equal non-null keys share one throttle channel.
        return null;
    }

    default boolean hasFCCInstantThrottleResponse() {
        return false;
    }

    /**
     * Group demand and current thrust default to 0, so a thruster with no group reports neither.
     */
    default double getFCCThrottleGroupResourceDemand() {
        return 0.0D;
    }

    default float getFCCGroupCurrentThrust() {
        return 0.0F;
    }

    /** Marks whether the flight computer is actively controlling this thruster. */
    default void setFCCControlActive(boolean active) {
    }

    // ===== Communication (from driver) =====

    /** Set current allocated force. */
    void setFCCAllocatedForce(double[] allocatedForce);

    /** Allocated force currently set on this thruster, or null if none. */
    @Nullable
    default double[] getFCCDebugAllocatedForce() {
        return null;
    }

    /** Magnitude of the allocated force, or 0 if none is available. */
    default double getFCCDebugAllocatedForceMagnitude() {
        double[] force = getFCCDebugAllocatedForce();
        // Null or fewer than three components count as no allocated force rather than failing.
        if (force == null || force.length < 3) {
            return 0.0D;
        }
        // Euclidean length of the first three components; a force of (3, 4, 0) gives 5.
        return Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
    }

    /** Magnitude of the force actually applied by this thruster. */
    default double getFCCDebugAppliedForceMagnitude() {
        return 0.0D;
    }

    /** Most recent throttle fraction in [0, 1]. */
    default float getFCCDebugThrottle() {
        return 0.0F;
    }

    /** Whether this thruster still has an active debug channel for inspection tooling. */
    default boolean isFCCDebugControlActive() {
        return false;
    }

    /**
     * Set thrust throttle level (0.0 - 1.0).
     *
     * @param throttle normalized throttle level [0.0, 1.0]
     */
    default void setFCCThrottle(float throttle) {
        // Default no-op
    }
}
