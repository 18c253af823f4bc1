/*
 * Describes a flap bearing that a flight computer can link to. It reports its link state, its
 * rotation axis and anchor, and its current and target angles. It also supplies a list of
 * surfaces, each with drag scalars and optional aerodynamic samples. sampleFCCFlapGeometry bundles
 * the angle, axis, anchor and surfaces into one immutable snapshot. Angle control is off by
 * default, and the default target range is -45 to 45 degrees.
 */
package ace.flight.api;

import ace.flight.physics.IntegratedFlapAerodynamics;
import ace.flight.physics.SynaxisFlapAerodynamics;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface IFCCFlapBearing {
    /**
     * One flap face: its block position local to the bearing, its world-space center and normal,
     * and two drag scalars. The two aerodynamic samples stay null when a shorter constructor is
     * used.
     */
    record FlapSurface(BlockPos localPos,
                                   ResourceLocation blockId,
                                   Vec3 worldCenter,
                                   Vec3 worldNormal,
                                   double parallelDragScalar,
                       double directionlessDragScalar,
                                   @Nullable SynaxisFlapAerodynamics.Sample synaxis,
                                   @Nullable IntegratedFlapAerodynamics integrated) {
        /**
         * Chains to the canonical constructor with integrated set to null.
         */
        public FlapSurface(BlockPos localPos,
                           ResourceLocation blockId,
                           Vec3 worldCenter,
                           Vec3 worldNormal,
                           double parallel,
                           double directionless,
                           @Nullable SynaxisFlapAerodynamics.Sample synaxis) {
            this(localPos, blockId, worldCenter, worldNormal, parallel, directionless, synaxis, null);
        }

        /**
         * Chains through the seven-argument constructor, so both synaxis and integrated end up
         * null.
         */
        public FlapSurface(BlockPos localPos,
                           ResourceLocation blockId,
                           Vec3 worldCenter,
                           Vec3 worldNormal,
                           double parallelDragScalar,
                           double directionlessDragScalar) {
            this(localPos, blockId, worldCenter, worldNormal, parallelDragScalar, directionlessDragScalar, null);
        }

        public @Nullable SynaxisFlapAerodynamics.Sample synaxis() {
            return synaxis;
        }

        @Override
        public @Nullable IntegratedFlapAerodynamics integrated() {
            return integrated;
        }
    }

    record FlapGeometry(double currentAngleDeg,
                        Vec3 rotationAxis,
                        Vec3 rotationAnchor,
                        List<FlapSurface> surfaces) {
        /**
         * List.copyOf stores an unmodifiable copy, so later edits to the caller's list cannot
         * change the snapshot. It throws NullPointerException on a null list or a null element.
         */
        public FlapGeometry {
            surfaces = List.copyOf(surfaces);
        }
    }

    /**
     * The default ignores physicsPartialTick and reads each getter once, in the order angle, axis,
     * anchor, surfaces.
     */
    default FlapGeometry sampleFCCFlapGeometry(double physicsPartialTick) {
        return new FlapGeometry(getFCCFlapCurrentAngleDeg(),
                getFCCFlapRotationAxis(),
                getFCCFlapRotationAnchor(),
                getFCCFlapSurfaces());
    }

    boolean isFCCFlapBearingSupported();

    void setFCCFlapBearingLinked(BlockPos bearingPos, BlockPos computerPos);

    void clearFCCFlapBearingLinked();

    boolean isFCCFlapBearingLinked();

    @Nullable BlockPos getFCCFlapBearingLinkedComputerPos();

    /**
     * By default the link anchor is the clicked block and the selection box is that single block.
     */
    default BlockPos getFCCFlapBearingLinkAnchorPos(BlockPos clickedPos) {
        return clickedPos;
    }

    default AABB getFCCFlapBearingSelectionBounds(BlockPos anchorPos) {
        return new AABB(anchorPos);
    }

    boolean isFCCFlapBearingAssembled();

    Vec3 getFCCFlapRotationAxis();

    Vec3 getFCCFlapRotationAnchor();

    List<FlapSurface> getFCCFlapSurfaces();

    default int getFCCFlapSurfaceCount() {
        return getFCCFlapSurfaces().size();
    }

    double getFCCFlapCurrentAngleDeg();

    double getFCCFlapTargetAngleDeg();

    /**
     * Defaults to the current angle, so a bearing without its own target reports no pending
     * motion.
     */
    default double getFCCFlapNativeTargetAngleDeg() {
        return getFCCFlapCurrentAngleDeg();
    }

    default boolean supportsFCCFlapAngleControl() {
        return false;
    }

    /**
     * With instant response this gives 24 degrees per second; without it, 0.
     */
    default double getFCCFlapMaxAngularSpeedDegPerSecond() {
        return hasFCCInstantFlapAngleResponse() ? 24.0D : 0.0D;
    }

    default boolean hasFCCInstantFlapAngleResponse() {
        return false;
    }

    /**
     * Together with the maximum, this gives a default target range of -45 to 45 degrees.
     */
    default double getFCCFlapMinTargetAngleDeg() {
        return -45.0D;
    }

    default double getFCCFlapMaxTargetAngleDeg() {
        return 45.0D;
    }

    void setFCCFlapTargetAngleDeg(double angleDeg);

    void setFCCFlapControlActive(boolean active);

    boolean isFCCFlapControlActive();
}
