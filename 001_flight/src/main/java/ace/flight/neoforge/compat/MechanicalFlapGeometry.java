package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.physics.IntegratedFlapAerodynamics;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A bearing contraption's pose at one physics partial tick, used to place its flap surfaces: each
 * contraption-local block centre and normal is carried through the contraption's transform at
 * that partial tick, so flaps sampled between game ticks sit where the physics step sees them.
 */
public final class MechanicalFlapGeometry {
    /** The bearing's rotation angle in degrees at a partial tick, as Create reports it. */
    @FunctionalInterface
    public interface AngleSampler {
        float angle(float partialTicks);
    }

    private final ControlledContraptionEntity contraption;
    private final float partial;
    private final double angleDeg;
    private final Vec3 rotationAxis;
    private final Vec3 rotationAnchor;

    private MechanicalFlapGeometry(ControlledContraptionEntity contraption, float partial, double angleDeg,
                                   Vec3 rotationAxis, Vec3 rotationAnchor) {
        this.contraption = contraption;
        this.partial = partial;
        this.angleDeg = angleDeg;
        this.rotationAxis = rotationAxis;
        this.rotationAnchor = rotationAnchor;
    }

    /**
     * Samples the contraption at the partial tick (clamped to [0, 1]). Null when the contraption is
     * not a valid controlled contraption or its angle is not finite.
     */
    @Nullable
    public static MechanicalFlapGeometry capture(KinematicContraption kinematic, double partial, AngleSampler angle,
                                                 Direction.Axis axis) {
        // Null for any other kinematic type, a removed or invalid entity, a missing contraption,
        // or a null axis.
        if (!(kinematic instanceof ControlledContraptionEntity entity) || entity.isRemoved()
                || !kinematic.sable$isValid() || entity.getContraption() == null || axis == null) {
            return null;
        }
        // A NaN or infinite partial tick counts as 1.0, the end of the tick. Other values are
        // clamped, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
        float tick = (float) (Double.isFinite(partial) ? Math.max(0.0, Math.min(1.0, partial)) : 1.0);
        // The same clamped tick is used for the angle and for the transforms in surface, so both
        // describe one pose.
        double angleDeg = angle.angle(tick);
        if (!Double.isFinite(angleDeg)) {
            return null;
        }
        // Unit vector along the bearing axis.
        Vec3 rotationAxis = switch (axis) {
            case X -> new Vec3(1.0D, 0.0D, 0.0D);
            case Y -> new Vec3(0.0D, 1.0D, 0.0D);
            case Z -> new Vec3(0.0D, 0.0D, 1.0D);
        };
        // The contraption anchor is a block corner; the bearing pivots about the block centre.
        Vec3 anchor = entity.getAnchorVec().add(0.5D, 0.5D, 0.5D);
        return new MechanicalFlapGeometry(entity, tick, angleDeg, rotationAxis, anchor);
    }

    /** One flap surface placed at this pose; the normal is renormalised after rotation. */
    public IFCCFlapBearing.FlapSurface surface(BlockPos local, ResourceLocation id, Vec3 localNormal,
                                               double parallel, double directionless,
                                               @Nullable IntegratedFlapAerodynamics integrated) {
        // atCenterOf adds 0.5 on each axis, so local (1, 2, 3) is carried through as (1.5, 2.5,
        // 3.5).
        Vec3 center = contraption.toGlobalVector(Vec3.atCenterOf(local), partial);
        // Renormalised so the normal stays unit length after rotation. A near-zero normal comes
        // out as the zero vector.
        Vec3 normal = contraption.applyRotation(localNormal, partial).normalize();
        return new IFCCFlapBearing.FlapSurface(local, id, center, normal, parallel, directionless, null, integrated);
    }

    /** The flap geometry at this pose with the given surfaces. */
    public IFCCFlapBearing.FlapGeometry finish(List<IFCCFlapBearing.FlapSurface> surfaces) {
        return new IFCCFlapBearing.FlapGeometry(angleDeg, rotationAxis, rotationAnchor, surfaces);
    }
}
