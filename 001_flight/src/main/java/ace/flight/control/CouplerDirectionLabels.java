package ace.flight.control;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

/**
 * Names the body-relative motion along or about each local axis for a chosen forward facing. The
 * body frame is the structure's local frame: up is +Y, forward is the facing's horizontal vector,
 * and right is forward × up (the pitch axis). A positive rotation about right pitches up, about up
 * yaws left and about forward rolls right, matching the mouse flight controller's rate signs.
 */
public final class CouplerDirectionLabels {
    private CouplerDirectionLabels() {
    }

    /**
     * Body-relative motions. The linear ones label couplers' velocity axes; the angular ones also
     * name redstone rate actions.
     */
    public enum Motion {
        FORWARD,
        BACKWARD,
        LEFT,
        RIGHT,
        UP,
        DOWN,
        ROLL_LEFT,
        ROLL_RIGHT,
        PITCH_UP,
        PITCH_DOWN,
        YAW_LEFT,
        YAW_RIGHT;

        public String translationKey() {
            return "screen.create_flight_control.coupler.motion." + name().toLowerCase(Locale.ROOT);
        }

        public Component component() {
            return Component.translatable(translationKey());
        }
    }

    /**
     * The motion for the positive and for the negative sense of one local axis.
     */
    public record DirectionPair(Motion positive, Motion negative) {
        public Component positiveComponent() {
            return positive.component();
        }

        public Component negativeComponent() {
            return negative.component();
        }
    }

    /**
     * Row index 0, 1, 2 to X, Y, Z; any other index gives X.
     */
    public static Direction.Axis axis(int index) {
        return switch (index) {
            case 1 -> Direction.Axis.Y;
            case 2 -> Direction.Axis.Z;
            default -> Direction.Axis.X;
        };
    }

    /**
     * Motion along +axis and -axis. Example: forward NORTH (-Z) makes +X RIGHT and +Z BACKWARD.
     */
    public static DirectionPair linear(BodyForwardFacing forward, Direction.Axis axis) {
        int[] f = forwardVector(forward);
        int[] r = rightVector(forward);
        int[] a = unit(axis);
        // Up is +Y for every facing, so Y is settled first and never reaches the forward and right
        // tests.
        if (axis == Direction.Axis.Y) return new DirectionPair(Motion.UP, Motion.DOWN);
        // Both vectors are unit axis vectors, so the dot is +1, -1 or 0; zero means the horizontal
        // axis lies along right.
        if (dot(a, f) > 0) return new DirectionPair(Motion.FORWARD, Motion.BACKWARD);
        if (dot(a, f) < 0) return new DirectionPair(Motion.BACKWARD, Motion.FORWARD);
        // Example: forward EAST (1,0,0) has right (0,0,1), so +Z is RIGHT and -Z is LEFT.
        return dot(a, r) > 0
                ? new DirectionPair(Motion.RIGHT, Motion.LEFT)
                : new DirectionPair(Motion.LEFT, Motion.RIGHT);
    }

    /**
     * Motion for a positive and a negative rotation about the axis (right-hand rule). Example:
     * forward NORTH makes +X PITCH_UP, +Y YAW_LEFT and +Z ROLL_LEFT.
     */
    public static DirectionPair angular(BodyForwardFacing forward, Direction.Axis axis) {
        int[] f = forwardVector(forward);
        int[] r = rightVector(forward);
        int[] a = unit(axis);
        if (axis == Direction.Axis.Y) return new DirectionPair(Motion.YAW_LEFT, Motion.YAW_RIGHT);
        // A positive rotation about forward rolls right, so an axis against forward rolls left:
        // with NORTH, +Z gives ROLL_LEFT.
        if (dot(a, f) > 0) return new DirectionPair(Motion.ROLL_RIGHT, Motion.ROLL_LEFT);
        if (dot(a, f) < 0) return new DirectionPair(Motion.ROLL_LEFT, Motion.ROLL_RIGHT);
        // A positive rotation about right pitches up. Example: forward SOUTH has right (-1,0,0),
        // so +X gives PITCH_DOWN.
        return dot(a, r) > 0
                ? new DirectionPair(Motion.PITCH_UP, Motion.PITCH_DOWN)
                : new DirectionPair(Motion.PITCH_DOWN, Motion.PITCH_UP);
    }

    private static int[] forwardVector(BodyForwardFacing forward) {
        // A null facing is treated as NORTH.
        return switch (forward == null ? BodyForwardFacing.NORTH : forward) {
            case EAST -> new int[]{1, 0, 0};
            case SOUTH -> new int[]{0, 0, 1};
            case WEST -> new int[]{-1, 0, 0};
            default -> new int[]{0, 0, -1};
        };
    }

    /**
     * forward × up; for NORTH (0,0,-1) × (0,1,0) = (1,0,0).
     */
    private static int[] rightVector(BodyForwardFacing forward) {
        int[] f = forwardVector(forward);
        // With up (0,1,0) the cross product reduces to (f.y·0 − f.z·1, 0, f.x·1 − f.y·0) = (−f.z,
        // 0, f.x).
        return new int[]{-f[2], 0, f[0]};
    }

    private static int[] unit(Direction.Axis axis) {
        return switch (axis) {
            case X -> new int[]{1, 0, 0};
            case Y -> new int[]{0, 1, 0};
            case Z -> new int[]{0, 0, 1};
        };
    }

    private static int dot(int[] a, int[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
