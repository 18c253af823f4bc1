/*
 * Converts between a sail's block-local frame and world block space using Minecraft directions.
 * chooseTip reads a hit point against the in-plane axes that faceAxes fixes for each face normal,
 * and normalizeTip and heightDirection turn a tip into a height direction lying in the face. A u,
 * v, w triple then drives mapLocal and mapLocalDirection, and Basis carries an oriented frame
 * through any direction mapping. cross underlies several of these and throws on parallel inputs.
 */
package ace.flight.block;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class IntegratedSailOrientation {
    /**
     * Frame whose side axis is cross(normal, front), flipped when mirrored; normal and front must
     * be perpendicular or side() throws.
     */
    public record Basis(Direction normal, Direction front, boolean mirrored) {
        public Direction side() {
            Direction value = cross(normal, front);
            return mirrored ? value.getOpposite() : value;
        }

        /**
         * Recomputes mirrored so the result's side() equals the mapped old side: a rotation
         * preserves the cross product and keeps the flag, while a reflection reverses it and flips
         * the flag.
         */
        public Basis transform(UnaryOperator<Direction> operation) {
            Direction newNormal = operation.apply(normal);
            Direction newFront = operation.apply(front);
            Direction oldSide = side();
            Direction newSide = operation.apply(oldSide);
            return new Basis(newNormal, newFront, cross(newNormal, newFront) != newSide);
        }
    }

    public record FaceAxes(Direction u, Direction v) {}

    public static FaceAxes faceAxes(Direction normal) {
        return switch (normal) {
            case UP -> new FaceAxes(Direction.EAST, Direction.SOUTH);
            case DOWN -> new FaceAxes(Direction.EAST, Direction.NORTH);
            case NORTH -> new FaceAxes(Direction.WEST, Direction.UP);
            case SOUTH -> new FaceAxes(Direction.EAST, Direction.UP);
            case WEST -> new FaceAxes(Direction.NORTH, Direction.UP);
            case EAST -> new FaceAxes(Direction.SOUTH, Direction.UP);
        };
    }

    /**
     * A tip along the normal's own axis cannot lie in the face, so it falls back to the face's u
     * axis.
     */
    public static Direction normalizeTip(Direction normal, Direction selectedTip) {
        return normal.getAxis() == selectedTip.getAxis() ? faceAxes(normal).u() : selectedTip;
    }

    public static Direction chooseTip(Direction normal, Vec3 hit, BlockPos pos) {
        FaceAxes axes = faceAxes(normal);
        // componentAlong grows along each direction, so subtracting 0.5 gives a signed offset from
        // the face centre; on UP, a hit at pos+(0.9, 1.0, 0.3) gives dx 0.4 and dy -0.2.
        double dxFromCenter = componentAlong(hit, pos, axes.u()) - 0.5;
        double dyFromCenter = componentAlong(hit, pos, axes.v()) - 0.5;

        // The larger offset wins and ties go to u, so that hit returns EAST, while pos+(0.6, 1.0,
        // 0.05) gives dy -0.45 and returns NORTH.
        if (Math.abs(dxFromCenter) >= Math.abs(dyFromCenter)) {
            return dxFromCenter >= 0.0 ? axes.u() : axes.u().getOpposite();
        }
        return dyFromCenter >= 0.0 ? axes.v() : axes.v().getOpposite();
    }

    public static Direction heightDirection(Direction normal, Direction selectedTip) {
        Direction tip = normalizeTip(normal, selectedTip);
        // On a side face a vertical tip takes the horizontal face axis as height, and a horizontal
        // tip takes UP.
        if (normal.getAxis() != Direction.Axis.Y) {
            return tip.getAxis() == Direction.Axis.Y ? faceAxes(normal).u() : Direction.UP;
        }
        // On a top or bottom face height is perpendicular to the tip within the face; cross(UP,
        // EAST) is NORTH.
        return cross(normal, tip);
    }

    public static Direction cross(Direction first, Direction second) {
        int x1 = first.getStepX(), y1 = first.getStepY(), z1 = first.getStepZ();
        int x2 = second.getStepX(), y2 = second.getStepY(), z2 = second.getStepZ();
        int cx = y1 * z2 - z1 * y2;
        int cy = z1 * x2 - x1 * z2;
        int cz = x1 * y2 - y1 * x2;
        return fromUnitVector(cx, cy, cz);
    }

    /**
     * local x, y and z run along u, v and w; a negative direction stores 1 minus the component, so
     * w NORTH maps local z 0.1 to world z 0.9. u, v and w must lie on three distinct axes, or one
     * world slot is written twice and another stays 0.
     */
    public static Vec3 mapLocal(Vec3 local, Direction u, Direction v, Direction w) {
        double world[] = new double[3];
        assign(world, u, local.x);
        assign(world, v, local.y);
        assign(world, w, local.z);
        return new Vec3(world[0], world[1], world[2]);
    }

    public static Direction mapLocalDirection(Direction local, Direction u, Direction v, Direction w) {
        return switch (local) {
            case EAST -> u;
            case WEST -> u.getOpposite();
            case UP -> v;
            case DOWN -> v.getOpposite();
            case SOUTH -> w;
            case NORTH -> w.getOpposite();
        };
    }

    /**
     * Fractional position inside the block along the axis, mirrored for a negative direction so it
     * rises in the given direction; it is not clamped, so points outside the block fall outside 0
     * to 1.
     */
    public static double componentAlong(Vec3 point, BlockPos pos, Direction direction) {
        double local = switch (direction.getAxis()) {
            case X -> point.x - pos.getX();
            case Y -> point.y - pos.getY();
            case Z -> point.z - pos.getZ();
        };
        return direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? local : 1.0 - local;
    }

    private static void assign(double[] world, Direction direction, double localComponent) {
        double value = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? localComponent
                : 1.0 - localComponent;
        // Axis ordinals run X, Y, Z, matching the array's component order.
        world[direction.getAxis().ordinal()] = value;
    }

    /**
     * A zero vector here means cross received parallel directions.
     */
    private static Direction fromUnitVector(int x, int y, int z) {
        if (x > 0) return Direction.EAST;
        if (x < 0) return Direction.WEST;
        if (y > 0) return Direction.UP;
        if (y < 0) return Direction.DOWN;
        if (z > 0) return Direction.SOUTH;
        if (z < 0) return Direction.NORTH;
        throw new IllegalArgumentException("Directions are parallel");
    }

    private IntegratedSailOrientation() {
    }
}
