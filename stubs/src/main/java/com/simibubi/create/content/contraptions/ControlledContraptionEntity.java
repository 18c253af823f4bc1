// Stand-in for Create's ControlledContraptionEntity: a contraption turned about one axis by the block that controls it
// (a bearing), anchored at a block; Sable sees it as a kinematic contraption of the sub-level carrying it.
package com.simibubi.create.content.contraptions;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ControlledContraptionEntity extends AbstractContraptionEntity implements KinematicContraption {
    protected BlockPos controllerPos;
    protected Direction.Axis rotationAxis;
    protected float angle;
    protected float prevAngle;

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The contraption of the blocks, anchored at a block (its local origin), turned about the axis by the block at controllerPos. */
    public ControlledContraptionEntity(Level level, Contraption contraption, BlockPos anchor, BlockPos controllerPos, Direction.Axis rotationAxis) {
        this(null, level);
        this.contraption = contraption;
        this.controllerPos = controllerPos;
        this.rotationAxis = rotationAxis;
        setPos(Vec3.atLowerCornerOf(anchor));
    }

    /** The controller turns it to the angle (degrees) this tick. */
    public void setAngle(float angle) {
        prevAngle = this.angle;
        this.angle = angle;
    }

    @Override
    public boolean sable$isValid() {
        return !isRemoved();
    }

    public Vec3 getAnchorVec() {
        return position();
    }

    public Direction.Axis getRotationAxis() {
        return rotationAxis;
    }

    public float getAngle(float partialTicks) {
        // A plain linear blend here, unlike Create's, which takes the short way round 360 degrees:
        // from 359 to 1 this one swings back through 180.
        return partialTicks == 1.0f ? angle : prevAngle + (angle - prevAngle) * partialTicks;
    }

    protected IControlContraption getController() {
        return controllerPos != null && level().getBlockEntity(controllerPos) instanceof IControlContraption controller
                && controller.isAttachedTo(this) ? controller : null;
    }

    /** Turned right-handed about the positive rotation axis by the angle (Vec3 turns left-handed about x and z). */
    @Override
    public Vec3 applyRotation(Vec3 local, float partialTicks) {
        double radians = Math.toRadians(getAngle(partialTicks));
        return switch (rotationAxis) {
            case X -> local.xRot((float) -radians);
            case Y -> local.yRot((float) radians);
            case Z -> local.zRot((float) -radians);
        };
    }

    @Override
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        Vec3 center = new Vec3(0.5, 0.5, 0.5);
        return applyRotation(local.subtract(center), partialTicks).add(center).add(getAnchorVec());
    }
}
