// Stand-in for Create's StructureTransform: the rotation (about one axis, in quarter turns) and mirror a
// contraption's blocks take when they are placed back in the world.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;

public class StructureTransform {
    public final Direction.Axis rotationAxis;
    /** Quarter turns, clockwise seen from the positive end of the axis. */
    public final int quarterTurns;
    public final Mirror mirror;

    public StructureTransform(Direction.Axis rotationAxis, int quarterTurns, Mirror mirror) {
        this.rotationAxis = rotationAxis;
        this.quarterTurns = quarterTurns;
        this.mirror = mirror;
    }

    public Direction mirrorFacing(Direction facing) {
        return mirror.mirror(facing);
    }

    public Direction rotateFacing(Direction facing) {
        for (int i = 0; i < Math.floorMod(quarterTurns, 4); i++) {
            if (facing.getAxis() != rotationAxis) {
                facing = facing.getClockWise(rotationAxis);
            }
        }
        return facing;
    }
}
